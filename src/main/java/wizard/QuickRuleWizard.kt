package wizard

import android.content.Context
import redirect.RedirectDialogHelper

object QuickRuleWizard {
    /** Asks which host goes where and hands [onRule] the redirect rule. */
    fun wizardHostReplaceRule(context: Context, onRule: (String) -> Unit) {
        RedirectDialogHelper.prompt(context, onRule, null)
    }
}
