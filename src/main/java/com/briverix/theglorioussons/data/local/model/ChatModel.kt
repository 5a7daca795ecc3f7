/*
 * An empty abstract base type with no members, so subclasses share only the type.
 */
package com.briverix.theglorioussons.data.local.model

abstract class ChatModel
