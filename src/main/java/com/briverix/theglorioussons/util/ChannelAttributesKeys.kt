/*
 * Key names for entries in a chat channel's attributes.
 */
package com.briverix.theglorioussons.util

object ChannelAttributesKeys {
    const val IS_GROUP_CHAT = "isGroupChat"
    const val VERIFIED = "verified"
    const val NAME = "name"
    const val PHOTO = "photo"
}
