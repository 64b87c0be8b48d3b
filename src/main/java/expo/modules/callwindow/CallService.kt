/*
 * Runs a foreground service that shows an ongoing-call notification in CallStyle, with an optional
 * chronometer and brand colour. Callers use the companion's show and stop. When an instance is
 * live in running, show calls post on it directly. Otherwise show starts the service with the
 * values as intent extras, which onStartCommand reads and passes to post. The first post promotes
 * the service to foreground; later posts either promote again with changed service types or just
 * refresh the notification under the same ID. finish is the shared teardown, used by stop,
 * onTaskRemoved and a failed promotion.
 */
package expo.modules.callwindow

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class CallService : Service() {
  /**
   * Set only after startForeground succeeds; decides whether post promotes the service or only
   * refreshes its notification.
   */
  private var started = false
  /**
   * The type mask from the last successful startForeground, compared in post to notice newly
   * granted or revoked permissions.
   */
  private var startedTypes = 0

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // Publishing the instance lets later show calls reach post directly instead of sending another
    // start intent.
    running = this
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: ""
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
    // A null intent or missing extra gives 0, which post treats as no start time, so no
    // chronometer is shown.
    val since = intent?.getLongExtra(EXTRA_SINCE, 0L) ?: 0L
    val colour = intent?.getStringExtra(EXTRA_COLOUR) ?: ""
    post(title, text, since, colour)
    // NOT_STICKY: the OS does not restart the service if the process dies.
    return START_NOT_STICKY
  }

  // The user swiped the app away from recents: hang up and take this service
  // down with the task.
  override fun onTaskRemoved(rootIntent: Intent?) {
    CallWindow.dispatch(applicationContext, CallWindow.ACTION_HANG_UP)
    finish()
    super.onTaskRemoved(rootIntent)
  }

  // Clear the running reference even if the service is torn down by some path
  // other than finish().
  override fun onDestroy() {
    // The identity check keeps a newer instance's reference from being cleared by an older one.
    if (running == this) running = null
    super.onDestroy()
  }

  /**
   * Single teardown path: leave the foreground state, remove the notification,
   * and stop the service.
   */
  fun finish() {
    if (running == this) running = null
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Started-only service; binding returns null.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  private fun granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

  // Always declare the phone-call type; add microphone / camera only when their
  // runtime permission is granted.
  private fun types(): Int {
    // Below Q no types are declared and 0 is returned. Example: on R with only RECORD_AUDIO
    // granted, the result is PHONE_CALL or MICROPHONE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
    var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (granted(Manifest.permission.RECORD_AUDIO)) {
        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      }
      if (granted(Manifest.permission.CAMERA)) {
        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
    }
    return t
  }

  // Make sure our own channel exists (importance DEFAULT, no sound, no
  // vibration) so the ongoing call never pings or buzzes.
  private fun channel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left as it is, so the settings below apply only when the channel is
    // first created.
    if (nm.getNotificationChannel(CHANNEL) != null) return
    nm
      .createNotificationChannel(
        NotificationChannel(CHANNEL, "Ongoing call", NotificationManager.IMPORTANCE_DEFAULT).apply {
          setSound(null, null)
          enableVibration(false)
          setShowBadge(false)
        },
      )
  }

  private fun smallIcon(): Int {
    // getIdentifier returns 0 when no drawable named notification_icon exists, and then the app
    // icon is used.
    val id = resources.getIdentifier("notification_icon", "drawable", packageName)
    return if (id != 0) id else applicationInfo.icon
  }

  // Accept only a strict #RRGGBB string from the brand colour; anything else
  // (empty, short form, invalid) returns null so colorized stays off.
  private fun colourOf(v: String): Int? {
    // Example: #1A2B3C passes, while #FFF or a colour name fails the regex and gives null even
    // where parseColor could read it.
    if (!Regex("^#[0-9A-Fa-f]{6}$").matches(v)) return null
    return try {
      Color.parseColor(v)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  private fun post(
    title: String,
    text: String,
    since: Long,
    colour: String = "",
  ) {
    channel()
    // Open the app when the notification is tapped.
    val launch =
      packageManager.getLaunchIntentForPackage(packageName)?.apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
    val contentIntent =
      launch?.let {
        PendingIntent.getActivity(
          this,
          ID,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }

    // CallStyle needs a Person, so an empty title falls back to the name Call.
    val caller = Person.Builder().setName(title.ifEmpty { "Call" }).setImportant(true).build()
    val builder =
      NotificationCompat
        .Builder(this, CHANNEL)
        .setSmallIcon(smallIcon())
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, CallWindow.hangUpIntent(this)))
    if (contentIntent != null) builder.setContentIntent(contentIntent)

    // Brand colour tints the notification and turns colorized on; null leaves
    // the theme default.
    colourOf(colour)?.let { builder.setColor(it).setColorized(true) }

    // A positive since (epoch milliseconds) becomes the notification's when time, and the
    // chronometer counts up from it; 0 or less hides the time.
    val notification =
      if (since > 0L) {
        builder.setWhen(since).setShowWhen(true).setUsesChronometer(true).build()
      } else {
        builder.setShowWhen(false).build()
      }

    val types = types()
    // First post: promote to foreground. If that throws, finish stops the service and started
    // stays false.
    if (!started) {
      try {
        ServiceCompat.startForeground(this, ID, notification, types)
        started = true
        startedTypes = types
      } catch (_: Exception) {
        // The service could not be promoted to foreground; tear it down.
        finish()
      }
    } else {
      // Types differ when, for example, CAMERA was granted after start. Only then is
      // startForeground called again, which also posts the notification, hence the return.
      // Otherwise, or if that call throws, notify refreshes the notification under the same ID.
      if (types != startedTypes) {
        try {
          // Changing the service types may be refused; guard it.
          ServiceCompat.startForeground(this, ID, notification, types)
          startedTypes = types
          return
        } catch (_: Exception) {
          // best-effort; keep the existing types
        }
      }
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification)
    }
  }

  companion object {
    private const val CHANNEL = "call_ongoing"
    private const val ID = 7300
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_TEXT = "text"
    private const val EXTRA_SINCE = "since"
    private const val EXTRA_COLOUR = "colour"
    @Volatile private var running: CallService? = null

    fun show(
      context: Context,
      title: String,
      text: String,
      since: Long,
      colour: String = "",
    ) {
      // A running service is updated in place; the intent path below is used only to start it.
      running?.let {
        it.post(title, text, since, colour)
        return
      }
      val i =
        Intent(context, CallService::class.java)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_TEXT, text)
          .putExtra(EXTRA_SINCE, since)
          .putExtra(EXTRA_COLOUR, colour)
      try {
        // A service started this way must call startForeground soon after starting, which post
        // does on its first call.
        ContextCompat.startForegroundService(context, i)
      } catch (_: Exception) {
        // Starting the foreground service may be disallowed: no-op.
      }
    }

    fun stop(context: Context) {
      // A live instance tears itself down through finish, which also removes the notification.
      // Otherwise stopService targets any instance not yet published in running.
      running?.let { it.finish(); return }
      context.stopService(Intent(context, CallService::class.java))
    }
  }
}
