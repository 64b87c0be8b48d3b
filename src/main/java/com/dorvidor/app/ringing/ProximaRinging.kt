/*
 * Posts and clears the full-screen incoming-call notification, keeps the ring that is currently
 * sounding in a private SharedPreferences record, and turns unanswered rings into one missed-call
 * card. ring() drops a push when its outcome is already recorded, when this app's call service is
 * in the foreground, or when the same ring is already held, and only then posts the notification
 * and writes the record. handedToApp, finished, missedByApp, timedOut and cancel read that record
 * under the same lock to decide whether to cancel the notification, clear the record, end the
 * telecom ring and post a missed card. Outcomes are stored as "cancelled", "done" and "missed" ids
 * with timestamps and honoured for CANCEL_FOR_MS, so a late or repeated push for a settled ring
 * does nothing. opened and stopped switch the activity's lock-screen display, and inFront reports
 * whether the app is visibly in front.
 */
package com.dorvidor.app.ringing

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.dorvidor.app.MainActivity
import expo.modules.callwindow.CallTelecom
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/*
 * Native ringing for incoming calls: the full-screen call notification, the
 * missed-call card that may follow it, and the small state in prefs that ties
 * the two together.
 */

object ProximaRinging {
    // The single ringing notification slot.
    const val TAG = "proxima-call"
    /**
     * Paired with TAG in every notify and cancel of the ring; ID to ID + 3 are also the request
     * codes of the open, answer, decline and timeout pending intents, so they must not collide
     * with MISSED_ID.
     */
    private const val ID = 7001

    /**
     * channel() returns early once this id exists, so a later change to its sound or vibration
     * only takes effect under a new channel id.
     */
    private const val CHANNEL = "calls_v2"

    /**
     * Both the missed card's notification id and its content intent's request code; the cards are
     * told apart by a per-room tag.
     */
    private const val MISSED_ID = 7101
    private const val MISSED_CHANNEL = "calls_missed"

    // The channel messages and check-ins are posted to.
    const val MESSAGE_CHANNEL = "messages_v3"

    // Creates the message channel once; an existing channel is left alone.
    fun messageChannel(context: Context) {
        // Channels exist only from Android O, so there is nothing to create below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(MESSAGE_CHANNEL) != null) return
        val channel = NotificationChannel(
            MESSAGE_CHANNEL,
            "Messages and check-ins",
            NotificationManager.IMPORTANCE_HIGH,
        )
        // The custom sound is only set when it is actually packaged.
        if (context.resources.getIdentifier(MESSAGE_SOUND, "raw", context.packageName) != 0) {
            channel.setSound(
                Uri.parse("android.resource://${context.packageName}/raw/$MESSAGE_SOUND"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        channel.enableVibration(true)
        channel.vibrationPattern = MESSAGE_VIBRATION
        nm.createNotificationChannel(channel)
    }

    // How long a ring lasts, and how long a settled outcome is remembered.
    private const val RING_MS = 45000L
    /**
     * RING_MS is also passed to setTimeoutAfter, so the system removes the notification at the
     * moment ringingHere and missedByApp stop treating the held ring as live.
     */
    private const val CANCEL_FOR_MS = 120000L

    /**
     * Holds the current ring (ringId, from, who, roomId, at, owner, colour, nonce) and the settled
     * outcomes cancelled, done and missed, each with a matching "At" timestamp.
     */
    private const val PREFS = "proxima.ring"

    // Marks the intent that was opened from a ring notification.
    private const val EXTRA = "proxima.ring"

    private const val MESSAGE_SOUND = "proxima_message"

    private const val RINGTONE = "proxima_ringtone"

    /**
     * Delays and pulses in milliseconds, starting with a zero delay; set on the channel and again
     * on the builder.
     */
    private val VIBRATION = longArrayOf(0, 600, 400, 600, 1200)
    private val MESSAGE_VIBRATION = longArrayOf(0, 120)

    // The ring data passed on to the opening and decline intents.
    val FIELDS = listOf("roomId", "callKey", "mode", "media", "from", "ringId", "who")

    /**
     * Side of the square avatar bitmaps in pixels.
     */
    private const val FACE_PX = 192
    /**
     * Upper bound in bytes on the photo's declared Content-Length.
     */
    private const val PHOTO_MAX = 2097152
    /**
     * Connect and read timeouts for the photo fetch, in milliseconds.
     */
    private const val PHOTO_MS = 2000

    /**
     * Serialises every read-then-write of the prefs record, so two callers cannot both see no held
     * ring and both post.
     */
    private val lock = Any()

    /**
     * True only when the activity is resumed, onScreen agrees, and this process reports
     * foreground importance.
     */
    fun inFront(context: Context): Boolean {
        if (!resumed) return false

        // Without a service, the screen counts as on and unlocked.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

        if (!onScreen(
                resumed = resumed,
                interactive = power?.isInteractive ?: true,
                keyguardLocked = keyguard?.isKeyguardLocked ?: false,
                focused = focused,
            )
        ) return false

        // getMyMemoryState fills the passed object in place.
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    // Whether the activity is resumed and whether it has window focus.
    @JvmStatic @Volatile var resumed: Boolean = false
    /**
     * Volatile, so a write on one thread is seen by inFront on another.
     */
    @JvmStatic @Volatile var focused: Boolean = false

    // Rings are matched by id; an empty or "push:" id falls back to the sender.
    fun sameRing(heldId: String, heldFrom: String, ringId: String, from: String): Boolean {
        // Example: heldId "push:a", ringId "r1", heldFrom "u1", from "u1" gives true; an empty
        // from gives false, so two rings lacking both id and sender never match.
        val absent: (String) -> Boolean = { it.isEmpty() || it.startsWith("push:") }
        if (absent(heldId) || absent(ringId)) {
            if (from.isEmpty() || heldFrom != from) return false
            return true
        }
        return heldId == ringId
    }

    // "stop", "stop-missed" or "remember".
    fun cancelStep(
        heldId: String?,
        heldFrom: String?,
        heldAt: Long,
        ringId: String,
        from: String,
        answered: Boolean,
        now: Long,
    ): String {
        // Example: heldAt 1000 and now 121000 differ by 120000, which is not under CANCEL_FOR_MS,
        // so the held ring is too old to stop.
        if (heldId == null || now - heldAt >= CANCEL_FOR_MS) return "remember"
        // The sender must match exactly here, even when both ids are present.
        if (heldFrom != from) return "remember"
        if (!sameRing(heldId, heldFrom!!, ringId, from)) return "remember"
        return if (answered) "stop" else "stop-missed"
    }

    // The ring currently held in prefs, if any.
    private fun held(prefs: SharedPreferences): Held? {
        // "at" marks a held ring; forget removes it, so this returns null until ring writes again.
        if (!prefs.contains("at")) return null
        return Held(
            prefs.getString("ringId", null).orEmpty(),
            prefs.getString("from", null).orEmpty(),
            prefs.getString("who", null) ?: "Someone",
            prefs.getString("roomId", null).orEmpty(),
            prefs.getLong("at", 0L),
            prefs.getString("owner", null) ?: "native",
            prefs.getString("colour", null),
        )
    }

    /**
     * The cancelled, done and missed keys are left in place, so settled outcomes outlive the held
     * ring.
     */
    private fun forget(e: SharedPreferences.Editor): SharedPreferences.Editor =
        e.remove("ringId").remove("who").remove("roomId")
            .remove("from").remove("at").remove("owner").remove("colour").remove("nonce")

    // A keyed outcome is remembered by identity for CANCEL_FOR_MS.
    private fun settled(prefs: SharedPreferences, ringId: String, now: Long): Boolean {
        // An empty id never counts as settled; such rings are deduplicated only through
        // ringingHere.
        if (ringId.isEmpty()) return false
        for (key in listOf("cancelled", "done", "missed")) {
            if (prefs.getString(key, null) != ringId) continue
            // Example: done "r1" with doneAt 10000 and now 100000 gives 90000, under 120000, so
            // settled; at now 130000 the entry is stale and the next key is tried. A missing
            // timestamp reads as 0.
            if (now - prefs.getLong("${key}At", 0L) < CANCEL_FOR_MS) return true
        }
        return false
    }

    private fun ringingHere(prefs: SharedPreferences, ringId: String, from: String): Boolean {
        val h = held(prefs) ?: return false
        // A ring handed to the app is no longer ringing here.
        if (h.owner == "app") return false
        // After 45000 ms the held ring no longer blocks a new one, even though its record is still
        // there.
        if (System.currentTimeMillis() - h.at >= RING_MS) return false
        return sameRing(h.ringId, h.from, ringId, from)
    }

    // Only a plain `#RRGGBB` value is accepted as an accent colour.
    fun coupleColour(v: String?): Int? {
        // The regex rejects named colours and alpha forms before parseColor; the catch only guards
        // parseColor itself.
        if (v == null || !Regex("^#[0-9A-Fa-f]{6}$").matches(v)) return null
        return try {
            Color.parseColor(v)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    // A call already in progress keeps this app's CallService in the foreground.
    private fun inCall(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        try {
            // At most 64 services are inspected, and any exception is treated as no call in
            // progress.
            val services = am.getRunningServices(64)
            if (services.isEmpty()) return false
            for (s in services) {
                if (!s.foreground) continue
                if (s.service.packageName != context.packageName) continue
                if (s.service.className != "expo.modules.callwindow.CallService") continue
                return true
            }
            return false
        } catch (_: Exception) {
        }
        return false
    }

    private fun ringtone(context: Context): Uri {
        // Same packaged-sound check as the message channel, with the system default ringtone as
        // fallback.
        if (context.resources.getIdentifier(RINGTONE, "raw", context.packageName) != 0) {
            return Uri.parse("android.resource://${context.packageName}/raw/$RINGTONE")
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }

    private fun channel(context: Context, nm: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (nm.getNotificationChannel(CHANNEL) != null) return

        val c = NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH)
        c.setSound(
            ringtone(context),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )

        // Vibration is a channel property, so it is set on the channel.
        c.enableVibration(true)
        c.vibrationPattern = VIBRATION
        // Lets the full call content show on the lock screen.
        c.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(c)
    }

    // Opens the app on a call link carrying the ring's fields.
    private fun opener(context: Context, scheme: String, d: Map<String, String>, action: String, code: Int, nonce: String): PendingIntent {
        val u = Uri.Builder()
            .scheme(scheme).authority("").path("/")
            .appendQueryParameter("launch", "call")
            .appendQueryParameter("ring", action)
            .appendQueryParameter("at", System.currentTimeMillis().toString())
            .appendQueryParameter("nonce", nonce)
        for (k in FIELDS) d[k]?.let { u.appendQueryParameter(k, it) }

        // With SINGLE_TOP, a MainActivity already on top receives the intent instead of a new
        // instance being created.
        val intent = Intent(Intent.ACTION_VIEW, u.build(), context, MainActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        intent.putExtra(EXTRA, true)
        // FLAG_UPDATE_CURRENT makes a later ring replace the extras of the pending intent with the
        // same request code, so each ring's intents supersede the previous ones.
        return PendingIntent.getActivity(context, code, intent, immutable())
    }

    /**
     * Shows the incoming-call notification for d unless the ring is settled, a call is running, or
     * the same ring already sounds here; the held record is written only after notify succeeds.
     */
    fun ring(context: Context, d: Map<String, String>, scheme: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val ringId = d["ringId"].orEmpty()
        val from = d["from"].orEmpty()

        // These checks run before the costly build and are repeated under the lock.
        if (settled(prefs, ringId, System.currentTimeMillis())) return
        if (inCall(context)) return
        if (ringingHere(prefs, ringId, from)) return

        channel(context, nm)

        // A blank name falls back to "Proxima" here, while a held record without a name reads back
        // as "Someone".
        val who = d["who"]?.takeIf { it.isNotBlank() } ?: "Proxima"
        val video = d["media"] == "video"
        val line = d["line"]?.takeIf { it.isNotBlank() }
            ?: if (video) "$who is video calling you" else "$who is calling you"

        // Shared by the open and answer links and stored with the held ring, tying this ring's
        // links to its record.
        val nonce = UUID.randomUUID().toString()
        val open = opener(context, scheme, d, "open", ID, nonce)
        val answer = opener(context, scheme, d, "answer", ID + 1, nonce)

        val decline = Intent(context, ProximaDeclineReceiver::class.java)
        for (k in FIELDS) d[k]?.let { decline.putExtra(k, it) }
        // The decline broadcast carries the same FIELDS values as extras rather than as a link.
        val declinePi = PendingIntent.getBroadcast(context, ID + 2, decline, immutable())

        // The app's notification icon, or the launcher icon when there is none.
        val res = context.resources
        // applicationInfo.icon is the launcher icon.
        val small = res.getIdentifier("notification_icon", "drawable", context.packageName).takeIf { it != 0 }
            ?: context.applicationInfo.icon
        val tint = res.getIdentifier("notification_icon_color", "color", context.packageName).takeIf { it != 0 }

        // face may block on the photo fetch, bounded by the PHOTO_MS connect and read timeouts.
        val person = Person.Builder()
            .setName(who)
            .setImportant(true)
            .setIcon(face(context, d["photo"], who))
            .build()

        // Fires when the notification times out or is dismissed.
        val timeout = Intent(context, ProximaRingReceiver::class.java)
            .putExtra("proxima.op", "timeout")
            .putExtra("ringId", ringId)
            .putExtra("from", from)
        // Delivered to ProximaRingReceiver with op "timeout" and this ring's id and sender, which
        // timedOut then matches against the held ring.
        val timeoutPi = PendingIntent.getBroadcast(context, ID + 3, timeout, immutable())

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(small)
            .setContentTitle(who)
            .setContentText(line)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_MS)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setDeleteIntent(timeoutPi)
            .setSound(ringtone(context))
            .setVibrate(VIBRATION)
            .setStyle(
                NotificationCompat.CallStyle
                    .forIncomingCall(person, declinePi, answer)
                    .setIsVideo(video)
            )

        // A valid colour from the ring colorizes the notification; otherwise the app tint, if any,
        // is used without colorizing.
        coupleColour(d["colour"])?.let { builder.setColor(it).setColorized(true) }
            ?: tint?.let { builder.setColor(context.getColor(it)) }

        // Keeps the sound repeating until the ring is dealt with.
        val notification = builder.build().also { it.flags = it.flags or Notification.FLAG_INSISTENT }

        // Both checks are repeated under the lock, so two concurrent pushes for one ring post
        // once.
        synchronized(lock) {
            // Checked again under the lock, since two pushes can get here at once.
            if (settled(prefs, ringId, System.currentTimeMillis())) return
            if (ringingHere(prefs, ringId, from)) return
            try {
                // notify throws SecurityException when notifications are not allowed; then no
                // record is written and telecom is not rung, so a later push can try again.
                NotificationManagerCompat.from(context)
                    .notify(TAG, ID, notification)
                // apply updates the in-memory prefs at once, so the next caller under the lock
                // sees the new record.
                prefs.edit()
                    .putString("ringId", ringId)
                    .putString("who", who)
                    .putString("roomId", d["roomId"].orEmpty())
                    .putString("from", from)
                    .putLong("at", System.currentTimeMillis())
                    .putString("owner", "native")
                    .putString("colour", d["colour"])
                    .putString("nonce", nonce)
                    .apply()
                // Telecom gets the same answer and decline intents as the notification.
                CallTelecom.ring(context, ringId, who, answer, declinePi)
            } catch (e: SecurityException) {
                Log.w("Proxima", "ring: notifications are not allowed", e)
            }
        }
    }

    // The app took the call: the ring notification goes and the ring is marked as the app's.
    fun handedToApp(context: Context, d: Map<String, String>) {
        // Acts only on the held ring it matches; owner "app" makes ringingHere, timedOut and the
        // early return in missedByApp leave this ring alone.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        synchronized(lock) {
            val h = held(prefs) ?: return
            val ringId = d["ringId"].orEmpty()
            val from = d["from"].orEmpty()
            if (!sameRing(h.ringId, h.from, ringId, from)) return

            nm.cancel(TAG, ID)
            // The record is kept rather than forgotten, so finished, missedByApp and cancel can
            // still match it.
            prefs.edit().putString("owner", "app").apply()
        }
    }

    // Cancels the ring notification for this ring and records it as done.
    fun finished(context: Context, d: Map<String, String>) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ringId = d["ringId"].orEmpty()
        synchronized(lock) {
            val h = held(prefs)
            val e = prefs.edit()

            // The notification and record are cleared only for the matching ring, but the outcome
            // below is recorded either way.
            if (h != null && sameRing(h.ringId, h.from, ringId, d["from"].orEmpty())) {
                nm.cancel(TAG, ID)
                forget(e)
            }

            // Without a ringId, the held ring's id is recorded instead.
            val settle = ringId.ifEmpty { h?.ringId.orEmpty() }
            // Example: empty ringId with held "r1" records done "r1"; with both empty nothing is
            // recorded.
            if (settle.isNotEmpty()) {
                e.putString("done", settle).putLong("doneAt", System.currentTimeMillis())
            }
            e.apply()

            // Runs even when no held ring matched.
            CallTelecom.endRing()
        }
    }

    // The app reports a missed call; a ring still sounding here is left to time out.
    fun missedByApp(context: Context, d: Map<String, String>, scheme: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ringId = d["ringId"].orEmpty()
        val from = d["from"].orEmpty()

        synchronized(lock) {
            val h = held(prefs)
            val ringing = h != null && sameRing(h.ringId, h.from, ringId, from)
            // Example: held at 1000, now 30000, 29000 under 45000 and owned natively, so no card
            // now; the later timeout posts it through timedOut.
            if (h != null && ringing && h.owner != "app" && System.currentTimeMillis() - h.at < RING_MS) return

            // Reached for a matching ring the app owns or that is past RING_MS, which is cleared
            // before the card is posted.
            if (ringing) {
                nm.cancel(TAG, ID)
                forget(prefs.edit()).apply()
                CallTelecom.endRing()
            }

            // The id missedOnce deduplicates on; an empty value means the card is posted with no
            // duplicate check.
            val known = when {
                ringId.isNotEmpty() -> ringId
                ringing -> h?.ringId.orEmpty()
                else -> ""
            }
            // Each field prefers d, then the held ring, then a default.
            missedOnce(context, nm, prefs, scheme,
                known,
                who = d["who"] ?: h?.who ?: "Someone",
                roomId = d["roomId"] ?: h?.roomId ?: "",
                colour = d["colour"] ?: h?.colour)
        }
    }

    // The ring notification timed out or was dismissed without being answered.
    fun timedOut(context: Context, d: Map<String, String>, scheme: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        synchronized(lock) {
            val h = held(prefs) ?: return
            // App-owned rings are skipped here, since their missed card comes through missedByApp.
            if (h.owner == "app") return
            if (!sameRing(h.ringId, h.from, d["ringId"].orEmpty(), d["from"].orEmpty())) return

            forget(prefs.edit()).apply()
            CallTelecom.endRing()
            // Uses values read before forget cleared the record.
            missedOnce(context, nm, prefs, scheme, h.ringId, h.who, h.roomId, h.colour)
        }
    }

    // Posts the missed-call card once per ringId.
    private fun missedOnce(context: Context, nm: NotificationManager, prefs: SharedPreferences, scheme: String,
                           ringId: String, who: String, roomId: String, colour: String?) {
        // Only "missed" and "done" block the card, not "cancelled", so cancel can record its id
        // and still post a missed card for it.
        val now = System.currentTimeMillis()
        if (ringId.isNotEmpty()) {
            for (key in listOf("missed", "done")) {
                if (prefs.getString(key, null) == ringId &&
                    now - prefs.getLong("${key}At", 0L) < CANCEL_FOR_MS) return
            }
            // Recorded before posting, so a second report for the same id within CANCEL_FOR_MS
            // posts nothing.
            prefs.edit().putString("missed", ringId).putLong("missedAt", now).apply()
        }
        missed(context, nm, scheme, who, roomId, colour)
    }

    // The caller cancelled the ring, or it was answered elsewhere.
    fun cancel(context: Context, d: Map<String, String>, scheme: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank id returns at once, recording nothing.
        val ringId = d["ringId"]?.takeIf { it.isNotBlank() } ?: return
        val from = d["from"].orEmpty()
        val now = System.currentTimeMillis()

        synchronized(lock) {
            val h = held(prefs)
            val step = cancelStep(h?.ringId, h?.from, h?.at ?: 0L, ringId, from,
                d["why"] == "answered", now)
            // With no matching ring the cancel is still recorded, so a ring push for this id
            // arriving within CANCEL_FOR_MS is dropped by settled.
            if (h == null || step == "remember") {
                prefs.edit().putString("cancelled", ringId).putLong("cancelledAt", now).apply()
                return
            }
            nm.cancel(TAG, ID)
            // Forgets the held ring and records the cancel in one edit.
            forget(prefs.edit()).putString("cancelled", ringId).putLong("cancelledAt", now).apply()
            CallTelecom.endRing()
            // A ring cancelled with why "answered" only stops; any other reason also posts a
            // missed card.
            if (step == "stop-missed") {
                missedOnce(context, nm, prefs, scheme, ringId, h.who, h.roomId, d["colour"] ?: h.colour)
            }
        }
    }

    private fun missed(context: Context, nm: NotificationManager, scheme: String, who: String, roomId: String,
                       colour: String?) {
        // Silent, non-vibrating channel at default importance, created once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(MISSED_CHANNEL) == null) {
            val c = NotificationChannel(MISSED_CHANNEL, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
            c.setSound(null, null)
            c.enableVibration(false)
            nm.createNotificationChannel(c)
        }

        // A room id shaped like a UUID opens its thread; anything else opens the root.
        val path = if (Regex("^[0-9a-fA-F-]{36}$").matches(roomId)) "/thread/$roomId" else "/"
        val uri = Uri.Builder().scheme(scheme).authority("").path(path).build()
        val intent = Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        val open = PendingIntent.getActivity(context, MISSED_ID, intent, immutable())

        val res = context.resources
        val small = res.getIdentifier("notification_icon", "drawable", context.packageName).takeIf { it != 0 }
            ?: context.applicationInfo.icon
        val builder = NotificationCompat.Builder(context, MISSED_CHANNEL)
            .setSmallIcon(small)
            .setContentTitle("Missed call from $who")
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(open)

        val tint = res.getIdentifier("notification_icon_color", "color", context.packageName).takeIf { it != 0 }
        // The ring colour tints the card but, unlike the ring notification, does not colorize it.
        coupleColour(colour)?.let { builder.setColor(it) }
            ?: tint?.let { builder.setColor(context.getColor(it)) }

        try {
            // The tag includes the room id, so each room keeps one card and a later miss in the
            // same room replaces it.
            NotificationManagerCompat.from(context)
                .notify("proxima-call-missed-$roomId", MISSED_ID, builder.build())
        } catch (e: SecurityException) {
            Log.w("Proxima", "ring: notifications are not allowed", e)
        }
    }

    // The caller's photo, when it is an https URL that loads quickly, otherwise their initial.
    private fun face(context: Context, photo: String?, who: String): IconCompat {
        // Only https URLs are fetched; redirects are not followed, so any 3xx response falls back
        // to the initial.
        if (photo != null && photo.startsWith("https://")) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(photo).openConnection() as HttpURLConnection
                connection.connectTimeout = PHOTO_MS
                connection.readTimeout = PHOTO_MS
                connection.instanceFollowRedirects = false
                // contentLength is -1 when the length is unknown, so responses without a
                // Content-Length also fall back to the initial.
                if (connection.responseCode == 200 && connection.contentLength in 1..PHOTO_MAX) {
                    val bytes = connection.inputStream.use { it.readBytes() }
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // decodeByteArray returns null for bytes it cannot decode, which also leads to
                    // the initial.
                    if (bitmap != null) return IconCompat.createWithBitmap(round(bitmap))
                }
            } catch (e: Exception) {
                Log.w("Proxima", "ring: no photo, using the initial", e)
            } finally {
                connection?.disconnect()
            }
        }
        return IconCompat.createWithBitmap(initial(context, who))
    }

    // Crops the centre square of the bitmap into a circle.
    private fun round(src: Bitmap): Bitmap {
        // Example: a 300x200 source gives side 200 and the source rect (50, 0, 250, 200), scaled
        // into 192x192.
        val side = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(FACE_PX, FACE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = FACE_PX / 2f
        // The circle is drawn first; SRC_IN then keeps the photo only where the circle is opaque.
        canvas.drawCircle(r, r, r, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(
            src,
            Rect((src.width - side) / 2, (src.height - side) / 2, (src.width + side) / 2, (src.height + side) / 2),
            Rect(0, 0, FACE_PX, FACE_PX),
            paint,
        )
        return out
    }

    // A circle in the notification colour with the first letter of the name.
    internal fun initial(context: Context, who: String): Bitmap {
        val out = Bitmap.createBitmap(FACE_PX, FACE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val tint = context.resources.getIdentifier("notification_icon_color", "color", context.packageName)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        // Filled with the app's notification colour when present, otherwise dark grey.
        fill.color = if (tint != 0) context.getColor(tint) else Color.DKGRAY
        val r = FACE_PX / 2f
        canvas.drawCircle(r, r, r, fill)
        // A blank name gives an empty letter and a plain circle.
        val letter = who.trim().take(1).uppercase(Locale.ROOT)
        val text = Paint(Paint.ANTI_ALIAS_FLAG)
        text.color = Color.WHITE
        text.textSize = 88.32f
        text.textAlign = Paint.Align.CENTER
        text.isFakeBoldText = true
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyph is centred vertically at r.
        canvas.drawText(letter, r, r - (text.descent() + text.ascent()) / 2f, text)
        return out
    }

    // Called when the activity is opened; a ring intent may show over the lock screen.
    fun opened(activity: Activity, intent: Intent?) {
        // Removing the marker keeps a later call with the same Intent object from acting twice.
        if (intent == null || !intent.getBooleanExtra(EXTRA, false)) return
        intent.removeExtra(EXTRA)
        val data = intent.data
        // Only the answer link hands the ring to the app; the open link leaves the native ring as
        // it is.
        if (data != null && data.isHierarchical && data.getQueryParameter("ring") == "answer") {
            handedToApp(
                activity,
                mapOf(
                    "ringId" to (data.getQueryParameter("ringId") ?: ""),
                    "from" to (data.getQueryParameter("from") ?: ""),
                ),
            )
        }
        // From Android O_MR1 the activity methods replace the deprecated window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
            return
        }
        @Suppress("DEPRECATION")
        activity.window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    /**
     * Reverses opened, clearing the lock-screen and turn-screen-on behaviour.
     */
    fun stopped(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
            return
        }
        @Suppress("DEPRECATION")
        activity.window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    /**
     * Every pending intent here is immutable and replaces the extras of an existing one with the
     * same request code.
     */
    private fun immutable(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Example: resumed, interactive, locked and focused gives true; the same without focus gives
     * false.
     */
    fun onScreen(resumed: Boolean, interactive: Boolean, keyguardLocked: Boolean, focused: Boolean): Boolean =
        resumed && interactive && (!keyguardLocked || focused)

    /**
     * A read-only snapshot of the held ring's prefs values.
     */
    private class Held(
        val ringId: String,
        val from: String,
        val who: String,
        val roomId: String,
        val at: Long,
        val owner: String,
        val colour: String?,
    )
}
