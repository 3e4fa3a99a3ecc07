/*
 * Turns a network-logger event into a curl command line built from its method, url, request
 * headers and request body. The command is shown in a dialog whose copy button puts it on the
 * clipboard. The activity is held weakly, so apply does nothing once it is gone.
 */
package com.calletro.plugin.xray.network

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment

import clipboard.ClipboardHelper

import java.lang.ref.WeakReference

class EventActionCurl(private val context: WeakReference<FragmentActivity>) :
    EventLogFragment.EventAction {

    override fun apply(event: Event) {

        event.data?.let {
            val url: String? = it["url"]?.toString()
            val body: String? = it["requestBody"]?.toString()
            val method = it["method"]

            val activity = context.get() ?: return

            // Each header key maps to a collection of values, and every value becomes its own
            // pair, so Accept with two values yields two -H flags. A missing or non-map
            // requestHeaders gives an empty list.
            val headersList =
                (it["requestHeaders"] as? Map<*, *>)?.flatMap { (key: Any?, value: Any?) ->
                    (value as Iterable<*>)
                        .map { headerValue -> key.toString() to headerValue.toString() }
                }.orEmpty()

            val headers = if (headersList.isEmpty()) {
                ""
            } else {
                headersList.joinToString(" ") { "-H '${it.first}: ${it.second}'" }
            }
            // A null or empty body adds no -d flag, leaving only the method, quoted url and
            // headers.
            val requestBody = if (body.isNullOrEmpty()) {
                ""
            } else {
                "-d '$body'"
            }

            val curl =
                "curl -X $method '$url' $headers $requestBody"

            AlertDialog.Builder(activity)
                .setTitle("CURL")
                .setMessage(curl)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                    android.R.string.copy
                ) { _, _ -> copyCurl(activity, curl) }
                .show()
        }

    }

    private fun copyCurl(activity: FragmentActivity, curl: String) {
        ClipboardHelper.copyToClipboard(activity, curl, "cURL")
    }

    override fun isApplicable(event: Event): Boolean {
        return event.category.contains("NetworkRequestLogger")
    }

    override fun name(): String {
        return "CURL"
    }
}
