/*
 * Drives the app's Expo modules and a headless task service the way JavaScript and the system
 * reach them, then reads back the stored preference, the window's flags and the started JS task.
 */
package com.dorvidor.app

import android.content.Context
import android.content.Intent
import android.view.WindowManager
import com.dorvidor.app.ringing.ProximaPushTask
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.coupleslock.CouplesLockModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host stand-in runs the app's Expo modules by name and its headless tasks. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun couplesLockStoresTheRoomAndSecuresTheCurrentActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = expoHost().appContext
    val prefs = activity.getSharedPreferences(CouplesLockModule.PREFS, Context.MODE_PRIVATE)

    // Setting an empty room leaves no stored room at all, so the read below falls back to its null
    // default.
    host.call("CouplesLock", "setLockedRoom", "room-7")
    assertEquals("room-7", prefs.getString(CouplesLockModule.ROOM, null))
    host.call("CouplesLock", "setLockedRoom", "")
    assertNull(prefs.getString(CouplesLockModule.ROOM, null))

    host.call("CouplesLock", "setSecure", true)
    // Masking with FLAG_SECURE isolates that one bit, so other window flags the activity sets
    // don't affect the check.
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    host.call("CouplesLock", "setSecure", false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }

  @Test
  fun aHeadlessTaskServiceHandsItsExtrasToItsTask() {
    val intent = Intent().putExtra("op", "same").putExtra("tag", "t1")
    // startCommand runs ProximaTask.getTaskConfig with this intent, so its two extras become the
    // task's data, compared as a map below.
    Robolectric.buildService(ProximaPushTask::class.java, intent).create().startCommand(0, 1)

    // single() also checks that exactly one task was started for the intent.
    val task = HeadlessJsTaskContext.getInstance(expoHost().currentReactContext).started.single()
    assertEquals("ProximaPushTask", task.taskKey)
    assertEquals(mapOf("op" to "same", "tag" to "t1"), task.data)
  }
}
