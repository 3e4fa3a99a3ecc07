package redirect

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import xray.R

object RedirectDialogHelper {
    /**
     * Asks for a host (prefilled with [host]) and the base URL its requests go to instead, and
     * hands [onRule] the redirect rule "<regex> <replacement>" that keeps path and query.
     */
    fun prompt(context: Context, onRule: (String) -> Unit, host: String?) {
        val from = EditText(context).apply { id = R.id.ed_rule_host; hint = "Host"; setText(host) }
        val to = EditText(context).apply { id = R.id.ed_rule_target; hint = "http://localhost:8080" }
        AlertDialog.Builder(context)
            .setTitle("Redirect host")
            .setView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(from); addView(to) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val hostRegex = from.text.toString().trim().replace(".", "\\.")
                onRule("https?://$hostRegex(?::\\d+)?(/.*)? ${to.text.toString().trim()}\$1")
            }
            .show()
    }
}
