package com.calletro.ui.utils

import android.app.Activity
import java.util.ArrayDeque
import hooks.HookCompletion

/**
 * Used to fire the list of provided hooks onto [activity], with the provided [onComplete]
 */
class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<((() -> Unit, (String, Throwable?) -> Unit) -> Unit)>,
    private val onComplete: HookCompletion
) {
    init {
        next()
    }

    private fun next() {
        // Polling consumes the caller's deque, so an empty deque completes at once.
        val hook = hooks.poll()
        if (hook == null) {
            onComplete.onComplete()
            return
        }
        activity.runOnUiThread {
            // The chain advances only when a hook calls next; onError stops it.
            hook.invoke(::next, ::onError)
        }
    }

    private fun onError(message: String, e: Throwable?) {
        onComplete.onError(e ?: RuntimeException(message))
    }
}
