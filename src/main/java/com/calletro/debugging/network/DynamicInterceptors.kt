package com.calletro.debugging.network

import com.calletro.debugging.DebugFeatures

/**
 * The debug interceptors of the app's HTTP client (the redirect rules) work while the debug value
 * "dynamic_interceptors" is "true".
 */
object DynamicInterceptors {
    fun isEnabled() = DebugFeatures.getStringValue("dynamic_interceptors") == "true"
}
