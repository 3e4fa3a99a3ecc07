package com.calletro.storage.api.events

/** A storage set [key] in [namespace]. */
data class KeyChanged(val namespace: String, val key: String)

/** A storage removed [key] from [namespace]. */
data class KeyRemoved(val namespace: String, val key: String)
