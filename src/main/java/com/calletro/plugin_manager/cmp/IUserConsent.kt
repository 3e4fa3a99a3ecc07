package com.calletro.plugin_manager.cmp

import android.app.Activity

/**
 * A plug-in that asks for the user's consent at the app's start.
 */
interface IUserConsent {
    interface IListener {
        fun onComplete()
        fun onError(error: String, e: Throwable?)
    }

    fun presentStartupNotice(activity: Activity, listener: IListener)
}
