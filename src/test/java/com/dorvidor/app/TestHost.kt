package com.dorvidor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.dorvidor.app.ringing.ProximaMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.ExpoReactHost
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTelecomManager

// What the tests share: the started app, its Expo host as JavaScript reaches it, pushes as
// Firebase hands them over, and the notifications and services that come of them.

fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

fun expoHost(): ExpoReactHost = app().reactHost as ExpoReactHost

/** Hands a data push to the app's FCM service, as Firebase does. */
fun push(vararg data: Pair<String, String>) {
  val service = Robolectric.buildService(ProximaMessagingService::class.java).create().get()
  service.onMessageReceived(RemoteMessage.Builder("proxima@fcm.googleapis.com").setData(mapOf(*data)).build())
}

/** Runs the main looper until [done] holds: hand-offs finish on their own worker thread. */
fun settle(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

fun shown(tag: String): Notification? =
  (app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    .activeNotifications.firstOrNull { it.tag == tag }?.notification

fun startedService(): Intent? = shadowOf(app()).nextStartedService

/** The system's Telecom, letting the self-managed account take an incoming call. */
@Implements(TelecomManager::class)
class PermittingTelecom : ShadowTelecomManager() {
  @Implementation fun isIncomingCallPermitted(handle: PhoneAccountHandle?): Boolean = true

  companion object {
    fun get(): PermittingTelecom = Shadow.extract(app().getSystemService(Context.TELECOM_SERVICE))
  }
}
