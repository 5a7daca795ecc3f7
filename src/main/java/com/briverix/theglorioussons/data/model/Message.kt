/*
 * An abstract base with no members, so one list can hold different message kinds.
 */
package com.briverix.theglorioussons.data.model

abstract class Message
