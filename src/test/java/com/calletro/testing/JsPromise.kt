package com.calletro.testing

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A promise as the JS side holds it: keeps how it was settled, and lets a test wait for that.
 */
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String) {
        error = message
        settled.countDown()
    }

    override fun reject(code: String, message: String, throwable: Throwable) = reject(code, message)

    fun await() = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise not settled" } }
}
