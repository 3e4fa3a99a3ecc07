/*
 * Lists each storage from Storages.getStorages() in its own inflated container and offers an
 * actions menu for export and import. Export shows a dialog whose buttons send the collected data,
 * as Gson JSON, either to a shared file or to the clipboard. Import picks a file, parses it as a
 * JSON object and imports it only after the user confirms. Import continues in onActivityResult
 * once FilePicker returns.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calletro.plugin.xray.storages.helpers.Share
import com.calletro.plugin.xray.storages.views.IImportExport
import com.calletro.storage.api.Storages
import helpers.Exporter
import helpers.FilePicker
import helpers.StorageImporter
import helpers.inflate
import helpers.showPopupMenu
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import xray.R
import common.R as CommonR

class StoragesFragment : Fragment(), IImportExport {

    companion object {
        @JvmStatic
        fun newInstance() = StoragesFragment()

        private fun onShareChoice(
            shareType: AtomicInteger,
            exporter: () -> Map<String, Any>,
            activity: FragmentActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // The exporter runs only here, after a share target is picked, so cancelling the
            // dialog collects nothing.
            val data = exporter()

            val json = Share.gson().toJson(data)

            // Only the positive and negative buttons reach this method, since the neutral button
            // has no listener; positive shares as a file and negative copies to the clipboard.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                Share.shareAsFile(activity, json)
            } else {
                Share.copyToClipboard(activity, json)
            }
        }

        private fun onShareTypeSelected(
            shareType: AtomicInteger,
            dialog: DialogInterface,
            which: Int
        ) {
            // Stores the index of the selected event type in the shared holder.
            shareType.set(which)
        }

        private fun showActionsMenu(fragment: StoragesFragment, btn: View) {
            btn.showPopupMenu(R.menu.xray_menu_storages_actions) { fragment.onSelected(it) }
        }
    }

    fun onSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_export -> exportData()
            R.id.action_import -> importFile()
        }

        // Returns true even for unknown or null items, so every menu click counts as handled.
        return true
    }

    fun exportData() {
        // Passes the full Exporter snapshot as a lambda, so it is built only when the user chooses
        // where to share.
        this.askExport { Exporter().collect().toMap() }
    }

    fun importFile() {
        val activity = requireActivity()
        FilePicker.pickFile(activity, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        FilePicker.run {
            if (this.isPickResult(requestCode, resultCode)) {
                val context = requireContext()
                val jsonStr = this.readContent(context, data!!)

                val json = try {
                    JSONObject(jsonStr)
                } catch (e: JSONException) {
                    Toast.makeText(context, "Invalid import file", Toast.LENGTH_SHORT).show()
                    // Leaves only the run block, so an unparsable file shows a toast and imports
                    // nothing.
                    return@run
                }

                // The import runs only from the confirmation callback, never directly on a
                // successful parse.
                StorageImporter.confirmImport(requireActivity(), json) { StorageImporter.`import`(json) }
            }
        }
    }


    override fun askExport(exporter: () -> Map<String, Any>) {
        val activity = requireActivity()


        // A mutable holder is shared by the dialog listeners; it starts at 0 to match the item
        // checked by default below.
        val shareType = AtomicInteger(0)

        val onShareTypeChoice = DialogInterface.OnClickListener { dialog, which ->
            onShareChoice(shareType, exporter, activity, dialog, which)
        }
        AlertDialog.Builder(activity)
            .setTitle(getString(R.string.xray_dlg_title_share))
            .setPositiveButton(R.string.xray_btn_share_target_file, onShareTypeChoice)
            .setNegativeButton(R.string.xray_btn_share_target_clipboard, onShareTypeChoice)
            .setNeutralButton(android.R.string.cancel, null)
            .setSingleChoiceItems(CommonR.array.xray_share_events_type, 0) { dialog, which ->
                onShareTypeSelected(
                    shareType,
                    dialog,
                    which
                )
            }
            .show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.xray_fragment_storages, container, false)
        view.setTag(R.id.fragment_title_tag, "Storages")
        val layout = view.findViewById<LinearLayout>(R.id.cnt_storages)
        // If the container is missing from the layout, no storage views are inflated.
        layout?.run {
            for ((key, value) in Storages.getStorages()) {
                // Each storage gets one container, bound with its key, its value and this fragment
                // as the import/export handler.
                inflate(inflater, R.layout.xray_view_storage_container, layout) {
                    it.bind(key, value, this@StoragesFragment)
                }
            }
        }

        // The lookup is nullable, so a layout without the actions button simply gets no menu.
        view.findViewById<ImageButton?>(R.id.btn_actions)?.run {
            this.setOnClickListener { btn -> showActionsMenu(this@StoragesFragment, btn) }
        }

        return view
    }
}
