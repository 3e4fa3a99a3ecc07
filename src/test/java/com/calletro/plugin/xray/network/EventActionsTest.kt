/*
 * Tests two xray actions on network events, each shown in an AlertDialog of a set-up AppCompat
 * activity. The curl action shows a curl command built from the event's URL, method, headers and
 * body, and OK copies it to the clipboard. The add-domain-rule action applies only while the
 * dynamic_interceptors debug feature is on. Its dialog is filled from the event's host, and OK
 * stores a redirect rule.
 */
package com.calletro.plugin.xray.network

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.calletro.debugging.DebugFeatures
import com.calletro.xray.core.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import xray.R
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class EventActionsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Builds an event from the NetworkRequestLogger sender in which only the data map varies.
     */
    private fun networkEvent(data: Map<String, Any>) =
        Event("NetworkRequestLogger", "xray", 0L, 0, "request", data, null, null)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work that the button click posted.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun curlShowsTheCommandAndCopiesIt() {
        val curl = EventActionCurl(WeakReference(activity))
        val event = networkEvent(mapOf("url" to "http://api.example.test/a?b=1&c=2", "method" to "POST",
            "requestHeaders" to mapOf("Accept" to listOf("a", "b")), "requestBody" to "x=1"))
        assertTrue(curl.isApplicable(event))

        curl.apply(event)
        // Each header value becomes its own -H, so the two Accept values give two; the URL, header
        // and body values are single-quoted, and POST comes in through -X.
        val command = "curl -X POST 'http://api.example.test/a?b=1&c=2' -H 'Accept: a' -H 'Accept: b' -d 'x=1'"
        assertEquals(command, latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        clickOk()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(command, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun changeDomainAddsARedirectRuleForTheEventsHost() {
        val action = EventActionAddDomainRule(WeakReference(activity))
        val event = networkEvent(mapOf("url" to "https://api.example.test/a?b=c"))
        // The debug feature is off at first, and setting it to true makes the same event
        // applicable.
        assertFalse(action.isApplicable(event))
        DebugFeatures.setStringValue("dynamic_interceptors", "true")
        assertTrue(action.isApplicable(event))

        action.apply(event)
        val dialog = latestDialog()
        // The host field is filled in from the event's URL, without scheme or path.
        assertEquals("api.example.test", dialog.findViewById<EditText>(R.id.ed_rule_host)!!.text.toString())
        dialog.findViewById<EditText>(R.id.ed_rule_target)!!.setText("http://localhost:8088")
        clickOk()
        // The stored rule escapes the dots in the host, allows http or https and an optional port,
        // and captures the path as group 1. The target gets that path added through $1.
        assertEquals("https?://api\\.example\\.test(?::\\d+)?(/.*)? http://localhost:8088\$1", DebugFeatures.getStringValue("redirect"))
    }
}
