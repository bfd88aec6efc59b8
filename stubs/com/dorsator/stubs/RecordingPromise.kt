/*
 * Records each resolve and reject call, in order, in settled. Every reject overload passes to the
 * four-argument one, which drops userInfo, unlike React Native's PromiseImpl, which passes it on
 * to JavaScript.
 */
package com.dorsator.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Stand-in for the JavaScript promise that a native module method settles: it records each time it
 * is resolved (with its value) or rejected (with its code, message and cause).
 */
class RecordingPromise : Promise {
    data class Settled(val value: Any?, val code: String? = null, val message: String? = null, val cause: Throwable? = null)

    val settled = mutableListOf<Settled>()

    override fun resolve(value: Any?) {
        settled.add(Settled(value))
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        settled.add(Settled(null, code, message ?: throwable?.message, throwable))
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("Only the message")
    override fun reject(message: String) = reject(null, message, null, null)
}
