/*
 * Exposes two JavaScript functions: one stores or clears a room id in private shared preferences,
 * the other toggles screen-capture blocking on the current activity's window.
 */
package expo.modules.coupleslock

import android.content.Context
import android.view.WindowManager
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Bridge to the couples-lock UX.
 *
 *  - setLockedRoom(roomId|null): persist which room (if any) the couple has
 *    locked to. null/"" clears it.
 *  - setSecure(bool): toggle FLAG_SECURE on the current activity's window so
 *    it can't be screen-captured. Runs on the main queue.
 */
class CouplesLockModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CouplesLock")

    Function("setLockedRoom") { room: String? ->
      val prefs = appContext.reactContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val e = prefs?.edit()
      if (room.isNullOrEmpty()) e?.remove(ROOM) else e?.putString(ROOM, room)
      // commit writes synchronously, so the change is stored before the function returns.
      e?.commit()
      Unit
    }

    AsyncFunction("setSecure") { secure: Boolean ->
      val activity = appContext.currentActivity ?: return@AsyncFunction
      activity.window?.let {
        if (secure) it.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else it.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      }
    }.runOnQueue(Queues.MAIN)
  }

  companion object {
    const val PREFS = "proxima.couplesLock"
    const val ROOM = "room"
  }
}
