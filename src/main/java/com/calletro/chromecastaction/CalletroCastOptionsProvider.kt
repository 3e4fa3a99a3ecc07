/*
 * Supplies the Cast receiver application id, using the plugin's configured chromecast_app_id when
 * it is present and non-empty, and otherwise falling back to the inherited default.
 */
package com.calletro.chromecastaction

import android.content.Context

import com.reactnative.googlecast.GoogleCastOptionsProvider

class CalletroCastOptionsProvider : GoogleCastOptionsProvider() {
    override fun getReceiverApplicationId(context: Context?): String {
        return ChromecastActionPlugin.getInstance()?.getChromecastAppId()?.takeIf {
            it.isNotEmpty()
        } ?: super.getReceiverApplicationId(context)
    }

}
