/*
 * Two values that tell chat data used for search apart from conversation data.
 */
package com.briverix.theglorioussons.data.local.model

enum class ChatDataType {
    SEARCH_TYPE,
    CONVERSATION_TYPE
}
