/*
 * Exposes MainActivity's liveChatController as a mutable property reference bound to one activity:
 * get reads the field and set writes it, casting to LiveEventChatController, so a value of another
 * type throws. The name, owner and signature members report the property's metadata.
 */
package com.briverix.theglorioussons.ui.main

import com.briverix.theglorioussons.ui.main.live.LiveEventChatController

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class LiveChatControllerRef1(activity: MainActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).liveChatController
    override fun set(value: Any?) { (receiver as MainActivity).liveChatController = value as LiveEventChatController }
    override val name: String get() = "liveChatController"
    override fun getOwner(): KDeclarationContainer = MainActivity::class
    /**
     * JVM getter descriptor: the getter name, empty parameter list, then the return type.
     */
    override fun getSignature(): String = "getLiveChatController()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatController;"
}
