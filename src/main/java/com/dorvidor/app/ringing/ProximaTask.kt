/*
 * The headless JS tasks that the notification receivers start: each hands the extras it was
 * started with to the JS task of its own name, which may also run while the app is in front.
 */
package com.dorvidor.app.ringing

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class ProximaTask(private val key: String) : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // Without extras there is nothing for the task to act on.
        val extras = intent?.extras ?: return null
        return HeadlessJsTaskConfig(key, Arguments.fromBundle(extras), TIMEOUT_MS, true)
    }

    companion object {
        private const val TIMEOUT_MS = 30000L
    }
}

/** Carries out a chat notification's reply, mark-as-read or mute. */
class ProximaChatTask : ProximaTask("ProximaChatTask")

/** Carries out a call declined from the call notification. */
class ProximaDeclineTask : ProximaTask("ProximaDeclineTask")

/** Carries out a quick action tapped on a push notification. */
class ProximaPushTask : ProximaTask("ProximaPushTask")
