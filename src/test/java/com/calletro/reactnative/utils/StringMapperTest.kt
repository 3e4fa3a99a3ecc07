/*
 * Checks that StringMapper turns a string into the narrowest value it reads as. Whole numbers
 * become Int and decimals become Double. true and false in any letter case become Boolean.
 * Non-empty JSON containers become JSONArray or JSONObject, and any other text stays a String.
 */
package com.calletro.reactnative.utils

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringMapperTest {
    private fun map(value: String?) = StringMapper.INSTANCE.getRealTypeFromString(value)

    @Test
    fun mapsStringsToTheNarrowestType() {
        assertEquals(5, map("5"))
        assertEquals(5.5, map("5.5"))
        assertEquals(true, map("TRUE"))
        assertEquals(false, map("False"))
        assertTrue(map("[1,2]") is JSONArray)
        assertEquals("b", (map("{\"a\":\"b\"}") as JSONObject).getString("a"))
        // Empty JSON containers are not parsed; they come back as the same text.
        assertEquals("[]", map("[]"))
        assertEquals("{}", map("{}"))
        assertEquals("hello", map("hello"))
        // Both null and the empty string map to null.
        assertNull(map(null))
        assertNull(map(""))
    }
}
