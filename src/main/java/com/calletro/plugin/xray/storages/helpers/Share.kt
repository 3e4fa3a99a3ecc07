package com.calletro.plugin.xray.storages.helpers

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import clipboard.ClipboardHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import xray.R
import java.io.File

/**
 * Hands exported JSON to another app as a file, or to the clipboard.
 */
object Share {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun gson(): Gson = gson

    /** Writes [json] to the cache and offers it through the app's FileProvider. */
    fun shareAsFile(activity: FragmentActivity, json: String) {
        val file = File(activity.cacheDir, "xray/export.json").apply { parentFile!!.mkdirs(); writeText(json) }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".xray.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.xray_dlg_title_share)))
    }

    fun copyToClipboard(activity: FragmentActivity, json: String) {
        ClipboardHelper.copyToClipboard(activity, json, "JSON")
    }
}
