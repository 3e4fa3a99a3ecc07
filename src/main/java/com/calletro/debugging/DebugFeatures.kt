package com.calletro.debugging

import com.calletro.storage.LocalStorage

/**
 * Debug settings, kept as strings in the local storage namespace "debug_tools".
 */
object DebugFeatures {
    private const val NAMESPACE = "debug_tools"

    fun getStringValue(key: String): String? = LocalStorage.get(key, NAMESPACE)

    fun setStringValue(key: String, value: String) = LocalStorage.set(key, value, NAMESPACE)
}
