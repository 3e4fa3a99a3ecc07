/*
 * Asks the user before importing, then writes the local section of an export JSON into
 * LocalStorage, one namespace at a time.
 */
package helpers

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import org.json.JSONObject

/** Imports an export (storage id -> namespace -> key -> value) into the storages. */
object StorageImporter {
    /** Runs [onConfirmed] once the user agrees to overwrite the values. */
    fun confirmImport(activity: FragmentActivity, json: JSONObject, onConfirmed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Import")
            .setMessage("Overwrite the stored values with those of: ${json.keys().asSequence().joinToString()}?")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirmed() }
            .show()
    }

    fun import(json: JSONObject) {
        // Only the local storage section is applied; other storage ids are ignored, and without a
        // local section nothing changes.
        val local = json.optJSONObject(Storages.StorageType.local.id) ?: return
        for (namespace in local.keys()) {
            val values = local.getJSONObject(namespace)
            // Each value overwrites the key in its namespace; getString turns non-string JSON
            // values into their text.
            for (key in values.keys()) LocalStorage.set(key, values.getString(key), namespace)
        }
    }
}
