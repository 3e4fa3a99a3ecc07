/*
 * Tests the storages fragment, which shows local and session storage with their values grouped by
 * namespace. Export goes through the actions popup or a storage's own button, and the dialog's
 * negative button puts the JSON on the clipboard. Import picks a file through an activity result,
 * parses it and writes it only after confirmation. A file that is not JSON shows a toast and
 * changes nothing.
 */
package com.calletro.plugin.xray.ui.fragments

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import xray.R

@RunWith(RobolectricTestRunner::class)
class StoragesFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun menuAction(fragment: StoragesFragment, id: Int) {
        fragment.requireView().findViewById<android.view.View>(R.id.btn_actions).performClick()
        // The actions button opens a popup menu, and the item with the given id is then performed
        // on it.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        ShadowLooper.idleMainLooper()
    }

    private fun clickLatestDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listsExportsToTheClipboardAndImportsAfterConfirmation() {
        LocalStorage.set("k", "v", "ns")
        SessionStorage.set("languageCode", "en")
        val fragment = show(StoragesFragment.newInstance())
        val storages = fragment.requireView().findViewById<LinearLayout>(R.id.cnt_storages)
        // The storages are listed in a fixed order: local first, then session.
        assertEquals(listOf("local", "session"), (0 until storages.childCount).map { storages.getChildAt(it).findViewById<TextView>(R.id.lbl_storage_name).text })
        // Local values appear under a bracketed namespace header, one key = value per line.
        assertTrue(storages.getChildAt(0).findViewById<TextView>(R.id.lbl_storage_values).text.contains("[ns]\nk = v"))
        assertTrue(storages.getChildAt(1).findViewById<TextView>(R.id.lbl_storage_values).text.contains("languageCode = en"))

        val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun exported(): JSONObject {
            // The export dialog's negative button is the one that copies the JSON to the
            // clipboard.
            clickLatestDialog(DialogInterface.BUTTON_NEGATIVE)
            return JSONObject(clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
        menuAction(fragment, R.id.action_export)
        val all = exported()
        assertEquals("v", all.getJSONObject("local").getJSONObject("ns").getString("k"))
        // The session value, set without a namespace, appears in the export under a namespace of
        // its own.
        assertEquals("en", all.getJSONObject("session").getJSONObject("calletro").getString("languageCode"))

        // A storage's own button exports the values of the moment its target is pressed.
        LocalStorage.set("k", "changed", "ns")
        storages.getChildAt(0).findViewById<android.view.View>(R.id.btn_export).performClick()
        val one = exported()
        // The export from that button holds only its own storage.
        assertEquals(listOf("local"), one.keys().asSequence().toList())
        assertEquals("changed", one.getJSONObject("local").getJSONObject("ns").getString("k"))

        // The import overwrites ns.k and brings in a namespace that does not exist yet.
        val file = folder.newFile("import.json").apply { writeText("""{"local":{"ns":{"k":"new"},"other":{"x":"y"}}}""") }
        menuAction(fragment, R.id.action_import)
        val activity = shadowOf(fragment.requireActivity())
        // Import starts a file-picker activity for a result; feeding RESULT_OK with the file's URI
        // back plays the user's choice.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()
        // Nothing is written before the confirmation dialog is accepted.
        assertEquals("changed", LocalStorage.get("k", "ns"))
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("new", LocalStorage.get("k", "ns"))
        // Namespaces that are only in the file are created.
        assertEquals("y", LocalStorage.get("x", "other"))

        val bad = folder.newFile("bad.json").apply { writeText("not json") }
        menuAction(fragment, R.id.action_import)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        ShadowLooper.idleMainLooper()
        assertEquals("Invalid import file", ShadowToast.getTextOfLatestToast())
        // A bad file leaves the stored values as they were.
        assertEquals("new", LocalStorage.get("k", "ns"))
    }
}
