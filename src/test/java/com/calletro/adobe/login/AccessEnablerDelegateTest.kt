/*
 * Drives an AccessEnabler through a fixed series of calls, with an AccessEnablerDelegate as its
 * delegate. The delegate turns each callback into a message for a main-looper Handler. The Handler
 * keeps each message's data bundle, and the test checks the bundles in the order they arrive. It
 * then reads the delegate's log tag to check that the log reports the missing requestor but never
 * the token.
 */
package com.calletro.adobe.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.adobe.adobepass.accessenabler.api.AccessEnabler
import com.adobe.adobepass.accessenabler.models.MetadataKey
import com.adobe.adobepass.accessenabler.models.Mvpd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccessEnablerDelegateTest {
    @Test
    fun eachCallbackReachesTheHandlerAndTheTokenStaysOutOfTheLog() {
        val got = mutableListOf<Bundle>()
        val enabler = AccessEnabler()
        // The Handler callback returns true so each message counts as handled, and it keeps only
        // the data bundle, not the Message.
        enabler.setDelegate(AccessEnablerDelegate(Handler(Looper.getMainLooper()) { got += it.data; true }))
        enabler.addMvpd(Mvpd("cable"))
        enabler.addToken("movie", "secret-token")
        // This check runs before setRequestor, so it is the call expected to leave a
        // requestor_not_set line as the first log entry.
        enabler.checkAuthentication()
        enabler.setRequestor("calletro", arrayListOf("https://sp.example"))
        enabler.checkAuthentication()
        enabler.getAuthentication()
        enabler.setSelectedProvider("cable")
        enabler.getSelectedProvider()
        enabler.getAuthorization("movie")
        enabler.getAuthorization("show")
        enabler.checkPreauthorizedResources(arrayListOf("movie", "show"))
        enabler.getMetadata(MetadataKey(3))
        // Until here the messages only sit on the paused main looper; idling it runs every Handler
        // callback in posting order, so got fills in call order.
        shadowOf(Looper.getMainLooper()).idle()

        // Ten calls yield twelve messages, so some calls report more than once; the indices in the
        // checks below refer to positions in this list.
        assertEquals(listOf(0, 7, 1, 5, 6, 4, 7, 2, 7, 3, 9, 8), got.map { it.getInt("op_code") })
        assertEquals(1, got[0].getInt("status"))
        assertEquals(listOf("false", ""), got[1].getStringArrayList("event_data"))
        assertEquals(AccessEnabler.USER_NOT_AUTHENTICATED_ERROR, got[2].getString("err_code"))
        // The mvpds entry is a serializable ArrayList of Mvpd, and it must hold exactly the one
        // added with addMvpd.
        assertEquals("cable", (got[3].getSerializable("mvpds") as ArrayList<*>).map { (it as Mvpd).id }.single())
        assertEquals("https://sp.example/authenticate?requestor_id=calletro&mso_id=cable", got[4].getString("url"))
        assertEquals("cable", got[5].getString("mvpd_id"))
        // The token reaches the handler's bundle in full; only the log must stay free of it, as
        // the last assertion checks.
        assertEquals("secret-token", got[7].getString("token"))
        assertEquals("movie", got[7].getString("resource_id"))
        assertEquals("show", got[9].getString("resource_id"))
        assertEquals(listOf("movie"), got[10].getStringArrayList("resources"))
        assertEquals(3, (got[11].getSerializable("key") as MetadataKey).key)
        // Every bundle, whatever its op code, must carry a non-empty message string.
        assertTrue(got.all { it.getString("message")!!.isNotEmpty() })
        val log = ShadowLog.getLogsForTag(AccessEnablerDelegate.LOG_TAG).map { it.msg }
        assertTrue(log.first().contains("requestor_not_set"))
        assertTrue(log.none { it.contains("secret-token") })
    }
}
