/*
 * Offers a "Change domain" action on network-logger events. It reads the event's url, opens a
 * redirect prompt seeded with that URL's host, and appends the rule the user enters to the
 * redirect rules text stored under RequestManipulator.RedirectRulesKey. It applies only while
 * dynamic interceptors are enabled.
 */
package com.calletro.plugin.xray.network

import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment

import java.lang.ref.WeakReference

import redirect.RedirectDialogHelper

class EventActionAddDomainRule(private val context: WeakReference<FragmentActivity>) :
    EventLogFragment.EventAction {
    override fun apply(event: Event) {
        // Returns without prompting when data is missing, or url is absent, not a String, or
        // empty.
        val url = event.data?.get("url") as? String ?: return
        if (url.isEmpty()) {
            return
        }
        val uri = Uri.parse(url)

        val activity = context.get() ?: return

        RedirectDialogHelper.prompt(activity, { rule ->
            // appends the entered rule to the stored redirect rules
            val rules = DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey) ?: ""
            val newRules = buildString {
                // Rules are separated by newlines, and a separator is added only when needed: "a"
                // plus "b" gives "a\nb", and "a\n" plus "b" also gives "a\nb".
                if (rules.isNotEmpty() && !rules.endsWith("\n")) {
                    append(rules).append('\n')
                } else {
                    append(rules)
                }
                append(rule)
            }
            DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, newRules)
        }, uri.host)
    }

    override fun isApplicable(event: Event): Boolean {
        return DynamicInterceptors.isEnabled() && event.category.contains("NetworkRequestLogger")
    }

    override fun name(): String {
        return "Change domain"
    }
}
