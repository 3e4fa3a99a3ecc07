package com.calletro.plugin.xray.storages.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calletro.storage.api.Storages
import xray.R

/**
 * One storage on the storages screen: its id, its values by namespace and an export button.
 */
class StorageContainerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun bind(key: String, storage: Map<String, Map<String, String>>, importExport: IImportExport) {
        findViewById<TextView>(R.id.lbl_storage_name).text = key
        findViewById<TextView>(R.id.lbl_storage_values).text = storage.entries.joinToString("\n") { (namespace, values) ->
            "[$namespace]\n" + values.entries.joinToString("\n") { "${it.key} = ${it.value}" }
        }
        // Read when the target is pressed, so the export holds that moment's values.
        findViewById<View>(R.id.btn_export).setOnClickListener { importExport.askExport { mapOf(key to Storages.getStorages().getValue(key)) } }
    }
}
