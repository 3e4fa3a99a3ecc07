/*
 * Tests the round trip between Kotlin objects and React Native bridge values. Gson streams an
 * object into ReactNativeWriter, whose get() yields a ReadableMap or ReadableArray, and
 * ReactNativeDeserializer.fromRN reads that back into a typed object. The second test checks the
 * inputs each side refuses, including a writer whose containers are still open.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ReactNativeConversionTest {
    /**
     * Chained through next, so the writer must build a map inside a map; the second Item ends the
     * chain with null.
     */
    data class Item(val name: String, val count: Int, val ratio: Double, val tags: List<String>, val next: Item?)

    /**
     * Gson is given the runtime class of value, so value must be non-null; the writer collects
     * what Gson streams into it, and get() hands back the finished container.
     */
    private fun write(value: Any?) = ReactNativeWriter().also { Gson().toJson(value, value!!.javaClass, it) }.get()

    @Test
    fun gsonWritesObjectsIntoMapsAndArraysAndTheyReadBack() {
        val item = Item("a", 3, 0.5, listOf("x", "y"), Item("b", 1, 2.0, emptyList(), null))
        val map = write(item) as ReadableMap
        assertEquals("a", map.getString("name"))
        // Numbers come back as doubles, so the Int count of 3 is read with getDouble.
        assertEquals(3.0, map.getDouble("count"), 0.0)
        assertEquals("y", map.getArray("tags")!!.getString(1))
        assertEquals("b", map.getMap("next")!!.getString("name"))
        assertEquals(item, ReactNativeDeserializer.fromRN(map, Item::class.java))

        val array = write(listOf(1, "two", true)) as ReadableArray
        // Read into a raw List, elements keep the types the bridge holds, so the Int 1 returns as
        // 1.0.
        assertEquals(listOf(1.0, "two", true), ReactNativeDeserializer.fromRN(array, List::class.java))
        // A Long of 1,700,000,000,000 survives as the double 1.7e12.
        assertEquals(1.7e12, (write(listOf(1_700_000_000_000L)) as ReadableArray).getDouble(0), 0.0)
        // mapToJson keeps a null entry as JSON null and an empty array as [].
        assertEquals("{\"k\":null,\"n\":[]}", ReactNativeDeserializer.mapToJson(
            WritableNativeMap().apply { putNull("k"); putArray("n", WritableNativeArray()) }).toString())
        assertEquals("s", ReactNativeDeserializer.fromRN("s", String::class.java))
        // Null gives null whatever the target class is.
        assertNull(ReactNativeDeserializer.fromRN(null, Item::class.java))
    }

    @Test
    fun nanUnclosedContainersAndUnsupportedTypesAreRefused() {
        // NaN has no bridge or JSON form, so the writer refuses it.
        assertThrows(IllegalArgumentException::class.java) { write(listOf(Double.NaN)) }
        // Leaves an object and, inside it, an array open.
        val writer = ReactNativeWriter().apply { beginObject().name("a").beginArray() }
        // With containers still open, get() and close() both fail, and endObject() fails because
        // the innermost open container is an array.
        assertThrows(IllegalStateException::class.java) { writer.get() }
        assertThrows(IOException::class.java) { writer.close() }
        assertThrows(IllegalStateException::class.java) { writer.endObject() }
        // A bare number cannot be read into a data class.
        assertThrows(IllegalArgumentException::class.java) { ReactNativeDeserializer.fromRN(3, Item::class.java) }
    }
}
