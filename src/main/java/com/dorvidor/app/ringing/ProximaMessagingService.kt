/*
 * Rewrites and draws incoming FCM pushes before expo-notifications sees them. The library calls
 * handleIntent first, which replaces a push's visible text with generic wording when its roomId
 * matches the room saved in the lock prefs. onMessageReceived then works on a copy of the data
 * payload and, only for pushes without a notification payload, hands it to ProximaRinging,
 * ProximaChat or ProximaPush while the app is not in front. Every step catches its own failures
 * and only logs them, so the message always reaches the superclass.
 */
package com.dorvidor.app.ringing

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * FCM listener: masks pushes for the locked couples room and draws call, chat and push
 * notifications before handing the message on to expo-notifications.
 */
class ProximaMessagingService : ExpoFirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        try {
            // If the channel cannot be made, the failure is logged and the service still starts.
            ProximaRinging.messageChannel(this)
        } catch (e: Exception) {
            Log.w("Proxima", "push: could not make the messages channel", e)
        }
    }

    /**
     * Runs before the push is handed to the library, so a locked room's text can be replaced here.
     */
    override fun handleIntent(intent: Intent) {
        try {
            maskLockedRoom(intent)
        } catch (e: Exception) {
            Log.w("Proxima", "push: could not word a locked room's push", e)
        }
        // This call is outside the try, so the library gets the intent whether or not masking
        // worked.
        super.handleIntent(intent)
    }

    private fun maskLockedRoom(intent: Intent) {
        val extras = intent.extras ?: return
        val locked = getSharedPreferences(LOCK_PREFS, MODE_PRIVATE)
            .getString(LOCK_ROOM, null)
        // An absent or empty saved room means no room is locked, and pushes for any other room
        // keep their text.
        if (locked.isNullOrEmpty() || extras.getString("roomId") != locked) return

        // Call pushes are left as they are.
        val kind = extras.getString("kind")
        if (kind == "call" || kind == "call-cancel") return

        // The same notification fields can arrive under either key prefix, so both prefixes are
        // rewritten.
        for (ns in listOf("gcm.n.", "gcm.notification.")) {
            // A prefix with neither a title nor a body is skipped, so no notification keys are
            // added to it.
            if (!listOf("title", "body").any { extras.containsKey(ns + it) }) continue
            intent.putExtra(ns + "title", "Proxima")
            intent.putExtra(ns + "body", "New message in your couples room")
            // The original push's localized strings, image and ticker are removed so that only the
            // generic wording stays with the masked push.
            for (k in listOf("title_loc_key", "title_loc_args", "body_loc_key", "body_loc_args",
                    "image", "ticker")) {
                intent.removeExtra(ns + k)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // A mutable copy lets `from` be filled without changing the received message.
            val data = remoteMessage.data.toMutableMap()
            // Copy `sender` into `from` when `from` is missing or empty.
            data["sender"]?.let {
                // For example, {sender: "a", from: ""} becomes from = "a", while a non-empty
                // `from` is kept.
                if (data["from"].isNullOrEmpty()) data["from"] = it
            }
            // Pushes that carry a notification payload are not drawn here.
            val drawnElsewhere = remoteMessage.notification != null
            if (data["kind"] == "call" && !drawnElsewhere && !ProximaRinging.inFront(this)) {
                ProximaRinging.ring(this, data, "proxima")
            }
            // The chat and push checks are made separately from each other and from the call
            // check.
            if (!drawnElsewhere && ProximaChat.handles(data) && !ProximaRinging.inFront(this)) {
                try {
                    ProximaChat.post(this, data, "proxima")
                } catch (e: Exception) {
                    Log.w("Proxima", "chat push: could not draw the conversation", e)
                }
            }
            if (!drawnElsewhere && ProximaPush.handles(data) && !ProximaRinging.inFront(this)) {
                try {
                    ProximaPush.post(this, data, "proxima")
                } catch (e: Exception) {
                    Log.w("Proxima", "push: could not draw it", e)
                }
            }
            // Cancelling runs even when the push has a notification payload or the app is in
            // front.
            if (data["kind"] == "call-cancel") {
                ProximaRinging.cancel(this, data, "proxima")
            }
        } catch (e: Exception) {
            // An exception here skips the remaining steps, but the message still goes to the
            // superclass.
            Log.w("Proxima", "ring: could not post the call notification", e)
        }
        super.onMessageReceived(remoteMessage)
    }

    companion object {
        /** Prefs file and key holding the locked couples room. */
        const val LOCK_PREFS = "proxima.couplesLock"
        const val LOCK_ROOM = "room"
    }
}
