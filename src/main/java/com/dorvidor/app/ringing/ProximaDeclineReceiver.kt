/*
 * ProximaRinging.finished receives only the String-valued extras, while ProximaDeclineTask
 * receives every extra, including any non-string values.
 */
package com.dorvidor.app.ringing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService

/**
 * A call declined from outside the app.
 *
 * Finishes the ringing with the intent's string extras, then hands the whole set of extras to
 * [ProximaDeclineTask] so the JS side can carry out the decline.
 */
class ProximaDeclineReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		// Each key is read with getString, so extras whose value isn't a String are left out; an
		// intent with no extras gives an empty map.
		ProximaRinging.finished(
			context,
			intent.extras
				?.keySet()
				?.mapNotNull { k ->
					intent.extras?.getString(k)?.let { k to it }
				}
				?.toMap() ?: emptyMap(),
		)

		// The decline runs as a headless JS task, kept awake until it starts.
		try {
			val task = Intent(context, ProximaDeclineTask::class.java)
			intent.extras?.let { task.putExtras(it) }
			// If this throws, the ringing has already been finished above, but the JS decline task
			// doesn't run.
			context.startService(task)

			HeadlessJsTaskService.acquireWakeLockNow(context)
		} catch (error: Exception) {
			Log.w("Proxima", "decline: could not start the task", error)
		}
	}
}
