/*
 * Handles a quick action tapped on a push notification. The intent must carry both op and tag. The
 * op chooses a confirmation line, and an unknown op stops before anything is shown. The settled
 * line is shown first, and then ProximaPushTask is started with a copy of the known extras. If
 * that start fails, the notification is replaced with a failure line.
 */
package com.dorvidor.app.ringing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService

/**
 * Handles the quick actions on a push notification: shows the settled line and hands the action
 * to the headless JS task.
 */
class ProximaPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val op = intent.getStringExtra("op") ?: return
        val tag = intent.getStringExtra("tag") ?: return

        val task = Bundle()
        // Only these string extras are passed to the task, and any that are missing are left out
        // of the bundle.
        for (key in listOf("op", "tag", "roomId", "flareId", "fkind", "answer", "sender", "who")) {
            intent.getStringExtra(key)?.let { task.putString(key, it) }
        }

        val answered = when (op) {
            "same" -> "Sent: Thinking of you"
            "onmyway" -> "Sent: On my way"
            "answer" -> "Answered: ${intent.getStringExtra("answer").orEmpty()}"
            else -> return
        }

        try {
            ProximaPush.settled(context, tag, answered, "proxima")
        } catch (e: Exception) {
            Log.w("Proxima", "push: could not show the answer", e)
        }

        try {
            // If the task cannot start, the notification says so instead.
            context.startService(Intent(context, ProximaPushTask::class.java).putExtras(task))
            // The wake lock is taken only after startService has returned without throwing.
            HeadlessJsTaskService.acquireWakeLockNow(context)
        } catch (e: Exception) {
            Log.w("Proxima", "push: could not start the task", e)
            ProximaPush.failed(context, tag, "That didn't send. Open Proxima to try again.", "proxima")
        }
    }
}
