/*
 * Tests the HTTP tools fragment, which edits the redirect rules stored in DebugFeatures. Each edit
 * is checked line by line: save is disabled and errors are listed while any line is bad. Save
 * writes the text as it stands. Rules can be added from the fragment's own button or from the
 * network event action. Both go through the same host and target dialog and add the rule on a new
 * line.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.network.EventActionAddDomainRule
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

/** Shows [fragment] in an AppCompat activity, as the app would. */
fun <F : Fragment> show(fragment: F): F {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // commitNow adds the fragment at once, so requireView works as soon as show returns.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

@RunWith(RobolectricTestRunner::class)
class HttpToolsFragmentTest {
    @Test
    fun showsTheRulesReportsBadLinesAndSaves() {
        DebugFeatures.setStringValue("redirect", "a b")
        val view = show(HttpToolsFragment.newInstance()).requireView()
        val editor = view.findViewById<EditText>(R.id.ed_redirects)
        val errors = view.findViewById<TextView>(R.id.lbl_errors)
        val save = view.findViewById<View>(R.id.btn_apply)
        assertEquals("a b", editor.text.toString())
        // The not-intercepted label shows because this test has not turned dynamic_interceptors
        // on.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lbl_not_intercepted).visibility)
        assertTrue(save.isEnabled)

        // Lines are numbered from 0 in the errors: L1 is no-replacement, which has one part, and
        // L3 is the line with an unparsable regex; the comment line and a b pass.
        editor.setText("a b\nno-replacement\n# note\n(( c")
        // A single bad line is enough to disable saving.
        assertFalse(save.isEnabled)
        assertEquals(View.VISIBLE, errors.visibility)
        val lines = errors.text.lines()
        assertTrue(lines[0], lines[0].startsWith("L1: Error in rule 'no-replacement': Rule must have exactly two parts"))
        assertTrue(lines[1], lines[1].startsWith("L3: Error in rule '(( c': Failed to parse regex '(('"))

        editor.setText("a b\nc d")
        assertTrue(save.isEnabled)
        assertEquals(View.GONE, errors.visibility)
        save.performClick()
        // The editor's text is stored exactly as typed.
        assertEquals("a b\nc d", DebugFeatures.getStringValue("redirect"))
    }

    private fun addRuleInDialog(target: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.ed_rule_host)!!.setText("api.example.test")
        dialog.findViewById<EditText>(R.id.ed_rule_target)!!.setText(target)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bothAddRulePathsPutTheNewRuleOnItsOwnLineAfterTwoRules() {
        val rule = "https?://api\\.example\\.test(?::\\d+)?(/.*)? http://localhost:9\$1"
        DebugFeatures.setStringValue("redirect", "a b\nc d")
        val fragment = show(HttpToolsFragment.newInstance())
        // The fragment's add button opens the rule dialog, and the new rule is added to the editor
        // text, not stored.
        fragment.requireView().findViewById<View>(R.id.btn_add_rule).performClick()
        addRuleInDialog("http://localhost:9")
        assertEquals("a b\nc d\n$rule", fragment.requireView().findViewById<EditText>(R.id.ed_redirects).text.toString())

        DebugFeatures.setStringValue("dynamic_interceptors", "true")
        // The event action stores the rule directly; starting from the same two rules it must give
        // the same text as the editor path.
        EventActionAddDomainRule(WeakReference(fragment.requireActivity()))
            .apply(Event("NetworkRequestLogger", "xray", 0L, 0, "request", mapOf("url" to "https://api.example.test/"), null, null))
        addRuleInDialog("http://localhost:9")
        assertEquals("a b\nc d\n$rule", DebugFeatures.getStringValue("redirect"))
    }
}
