package com.dorsator.stubs

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Stand-in for React Native's JavaScript side: a React context with no JS runtime that records
 * each event a view sends to JavaScript (view id, event name, payload).
 */
class RecordingReactContext(base: Context) : BridgeReactContext(base) {
    data class Event(val viewId: Int, val name: String, val data: WritableMap?)

    val events = mutableListOf<Event>()

    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            events.add(Event(targetTag, eventName, event))
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        if (jsInterface == RCTEventEmitter::class.java) emitter as T else super.getJSModule(jsInterface)
}
