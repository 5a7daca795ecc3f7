/*
 * Checks the first launch: the launcher activity is the splash screen, which starts the login
 * screen and finishes after more than one but at most two seconds of looper time. The login screen
 * built from that intent then shows the login chooser in its container.
 */
package com.briverix.theglorioussons.ui

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.login.LoginChooserFragment
import com.briverix.theglorioussons.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun launcherShowsTheSplashThenTheLoginChooser() {
        TestBackend.start()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        // After one second nothing has been started, so the splash delay is longer than one
        // second.
        TestBackend.idle(1)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // One more second is enough; nextStartedActivity also takes the intent off the queue.
        TestBackend.idle(1)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // Runs pending main-looper work so the fragment added during setup is in place before the
        // container is checked.
        TestBackend.idle()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.container) is LoginChooserFragment)
    }
}
