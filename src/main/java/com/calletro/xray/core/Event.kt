/*
 * Immutable record of one logged event: its source, time, level, message, optional data, context
 * and exception.
 */
package com.calletro.xray.core

data class Event(
        val category: String,
        val subsystem: String,
        val timestamp: Long,
        val level: Int,
        val message: String,
        val data: Map<String, Any>?,
        val context: Map<String, Any>?,
        val exception: Throwable?
)
