package com.calletro.testing

import com.calletro.app.MainActivity
import com.calletro.app.ReactMainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The app's start as Android runs it: the loader, then the screen it opens, until the application-ready hooks have run. */
object AppStart {
    fun run(): ActivityController<ReactMainActivity> {
        val loader = Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(loader.get())
        Content.idleUntil { started.peekNextStartedActivity() != null }
        assertTrue(loader.get().isFinishing)
        loader.pause()
        val screen = Robolectric.buildActivity(ReactMainActivity::class.java, started.nextStartedActivity).setup()
        loader.stop().destroy()
        Content.idleUntil { ShadowLog.getLogsForTag("ReactMainActivity").any { it.msg == "Application ready" } }
        return screen
    }
}
