/*
 * Shows an editor for the HTTP redirect rules kept in DebugFeatures under
 * RequestManipulator.RedirectRulesKey. The rules are re-validated on every edit, and the apply
 * button is enabled only while they are valid. The rules are saved only when that button is
 * pressed. A banner shows whenever DynamicInterceptors reports that interception is off, and a
 * wizard can append a new rule to the text.
 */
package com.calletro.plugin.xray.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.network.RequestManipulator
import wizard.QuickRuleWizard
import xray.R

class HttpToolsFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = HttpToolsFragment()

        private fun saveRedirect(text: EditText) {
            DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, text.text.toString())
            Toast.makeText(text.context, "Saved", Toast.LENGTH_SHORT).show()
        }

        private fun addRule(text: EditText) {
            QuickRuleWizard.wizardHostReplaceRule(text.context, {
                // Adds a line break first only when the text is non-empty and doesn't already end
                // in one, so each wizard rule lands on its own line; "a" becomes "a\n" plus the
                // rule, while "" or "a\n" get the rule directly.
                if (text.text.isNotEmpty() && !text.text.endsWith("\n")) {
                    text.text.append("\n")
                }
                text.text.append(it)
            })

        }
    }

    private class RedirectTextWatcher(
        private val text: EditText,
        private val button: ImageButton,
        private val errorView: TextView
    ) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val errsb = StringBuilder()

            // validateRules calls back once per faulty line, so every error is gathered into one
            // message; the returned flag covers the whole text.
            val result = RequestManipulator.validateRules(this.text.text.toString()) { lineNum, line, error ->
                errsb.append("L$lineNum: Error in rule '$line': $error\n")
            }

            // A failing validation disables apply, so invalid rules can't be saved through this
            // button.
            button.isEnabled = result
            errorView.visibility = if (result) View.GONE else View.VISIBLE
            errorView.text = errsb.toString()

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.xray_fragment_http_tools, container, false)
        view.setTag(R.id.fragment_title_tag, "HTTP Manipulator")

        val errorView = view.findViewById<TextView>(R.id.lbl_errors)
        val button = view.findViewById<ImageButton>(R.id.btn_apply)

        val text = view.findViewById<EditText>(R.id.ed_redirects)
        // Horizontal scrolling keeps long rules on one line, which keeps each rule on its own line
        // for the line-numbered errors.
        text.isHorizontalScrollBarEnabled = true
        text.isVerticalScrollBarEnabled = true
        text.setHorizontallyScrolling(true)



        text.addTextChangedListener(RedirectTextWatcher(text, button, errorView))

        if (DynamicInterceptors.isEnabled()) {
            view.findViewById<View>(R.id.lbl_not_intercepted).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.lbl_not_intercepted).visibility = View.VISIBLE
        }

        // The listener is attached before the saved rules are loaded, so loading them also runs
        // validation and sets the button and error label at once.
        text.setText(DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey) ?: "")
        button.setOnClickListener { saveRedirect(text) }

        (view.findViewById<ImageButton>(R.id.btn_add_rule))
            .setOnClickListener { addRule(text) }


        return view
    }

}
