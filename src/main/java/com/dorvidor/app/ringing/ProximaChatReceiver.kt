/*
 * Each broadcast carries the op, roomId and messageId extras that ProximaChat's action builder
 * set. They are copied into a Bundle that becomes the extras of the ProximaChatTask service. The
 * notification is changed before the task starts, so it reflects the action even if the task
 * cannot be started.
 */
package com.dorvidor.app.ringing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService

/**
 * Handles the actions of a chat notification: reply, mark as read and mute.
 *
 * The notification is updated here, then the action is handed to [ProximaChatTask] to be
 * carried out by the JS side.
 */
class ProximaChatReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		// A broadcast missing either value is dropped without starting a task.
		val op = intent.getStringExtra(ProximaChat.OP) ?: return
		val roomId = intent.getStringExtra("roomId") ?: return

		val note = Bundle()
		note.putString(ProximaChat.OP, op)
		note.putString("roomId", roomId)
		note.putString("messageId", intent.getStringExtra("messageId") ?: "")

		// An unknown op returns here, so no task is started for it.
		when (op) {
			"reply" -> {
				// Nothing typed means nothing to send.
				val text = ProximaChat.typed(intent) ?: return
				// The JS task receives the text through the same Bundle.
				note.putString("text", text)
				// Show the reply in the thread; the notification stays.
				ProximaChat.replied(context, roomId, text, "proxima")
			}

			"read" -> ProximaChat.clear(context, roomId)
			"mute" -> ProximaChat.clear(context, roomId)
			else -> return
		}

		try {
			val launched =
				Intent(context, ProximaChatTask::class.java).putExtras(note)
			// The wake lock keeps the device awake until the headless task starts. The catch
			// covers cases where the system refuses to start a service, such as from the
			// background.
			context.startService(launched)
			HeadlessJsTaskService.acquireWakeLockNow(context)
		} catch (error: Exception) {
			Log.w("Proxima", "chat push: could not start the task", error)
		}
	}
}
