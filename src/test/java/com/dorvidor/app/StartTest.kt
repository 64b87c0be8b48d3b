/*
 * Starts the app as the launcher does and checks that MainActivity reports its resumed, focused
 * and paused states to ProximaRinging. It then checks how back behaves at two Android versions: at
 * Android 11 back leaves the activity running, and at 35 back finishes it.
 */
package com.dorvidor.app

import android.content.Intent
import android.os.Build
import com.dorvidor.app.ringing.ProximaRinging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The app's start in its host: MainApplication, then MainActivity from the launcher intent. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startsFromTheLauncherAndReportsItsLifecycle() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)

    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity = controller.get()
    // Window focus is delivered apart from resume, so it is reported by hand before focused is
    // checked.
    activity.onWindowFocusChanged(true)
    // Prints the started classes and lifecycle state to the test log; no assertion depends on it.
    println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}: " +
        "${activity.lifecycle.currentState}")
    assertTrue(ProximaRinging.resumed)
    assertTrue(ProximaRinging.focused)

    controller.pause()
    assertFalse(ProximaRinging.resumed)
    controller.resume()

    // Android 11: back moves the task to the background instead of finishing.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    // SDK_INT is changed only around the first back press and restored in finally, so the second
    // press runs at 35 and another test never sees the changed value.
    try {
      @Suppress("DEPRECATION") activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(activity.isFinishing)
    // At 35 the same press finishes the activity, unlike at Android 11 above.
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
