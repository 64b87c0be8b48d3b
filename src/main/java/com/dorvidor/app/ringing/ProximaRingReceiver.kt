/*
 * Carries out the app's hand-off broadcasts. The string extras are flattened into a map, and the
 * op extra is taken out of it to choose a ProximaRinging, ProximaPush or ProximaChat call. That
 * call runs on one worker thread shared by every instance. goAsync holds the broadcast open until
 * the finally block finishes it.
 */
package com.dorvidor.app.ringing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Receives the app's hand-offs (ring, cancel, clear and so on) and carries them out off the main
 * thread.
 */
class ProximaRingReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION = "proxima.ring.HANDOFF"
        /** Extra naming the operation to carry out. */
        const val OP = "proxima.op"

        /** Runs the hand-offs one at a time, off the main thread. */
        private val WORKER: ExecutorService = Executors.newSingleThreadExecutor()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras ?: return
        val data = HashMap<String, String>()
        // Extras that are not strings are dropped.
        for (key in bundle.keySet()) bundle.getString(key)?.let { data[key] = it }
        // The op is removed from the map so it is not passed on. With no op, the receiver returns
        // before goAsync.
        val op = data.remove(OP) ?: return

        // Keep the broadcast alive until the worker has finished.
        val appContext = context.applicationContext
        val result = goAsync()
        WORKER.execute {
            try {
                // An unknown op does nothing, but the broadcast is still finished.
                when (op) {
                    "ring" -> if (data["kind"] == "call" && !ProximaRinging.inFront(appContext)) {
                        ProximaRinging.ring(appContext, data, "proxima")
                    }
                    "cancel" -> if (data["kind"] == "call-cancel") {
                        ProximaRinging.cancel(appContext, data, "proxima")
                    }
                    "done" -> ProximaRinging.finished(appContext, data)
                    "taken" -> ProximaRinging.handedToApp(appContext, data)
                    "missed" -> ProximaRinging.missedByApp(appContext, data, "proxima")
                    "timeout" -> ProximaRinging.timedOut(appContext, data, "proxima")
                    "push-clear" -> data["tag"]?.let { ProximaPush.clear(appContext, it) }
                    "chat-clear" -> data["roomId"]?.let { ProximaChat.clearFromApp(appContext, it) }
                    "push-failed" -> data["tag"]?.let {
                        // A missing tag skips this, and a missing line is sent as an empty string.
                        ProximaPush.failed(appContext, it, data["line"].orEmpty(), "proxima")
                    }
                }
            } catch (e: Exception) {
                Log.w("Proxima", "ring: the app's hand-off could not ring", e)
            } finally {
                // Runs even after a failure, so the pending broadcast is always released.
                result.finish()
            }
        }
    }
}
