/*
 * Exposes an Expo module that schedules file uploads as unique WorkManager jobs run by
 * UploadWorker, forwards UploadBus events to JS, reports job status and cancels jobs. The enqueue
 * function builds a one-time request that needs a network connection and retries with exponential
 * backoff. Each request is named by nameOf(id) and tagged with TAG. The status and cancel
 * functions find a job by that same name, and cancelAll finds jobs by the tag. The UploadBus
 * listener is set on create and cleared on destroy, so events reach JS only while the module
 * exists.
 */
package expo.modules.backgroundupload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.TimeUnit

/**
 * React-Native module facade. The *real* work lives in UploadWorker; this only enqueues a job,
 * relays progress/done events from UploadBus → JS, reports job status from WorkManager's stored
 * outputData, and cancels.
 */
class BackgroundUploadModule : Module() {

    // Application context of the React context (a Context is needed for WorkManager).
    private val context: Context
        get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("no context")

    override fun definition() = ModuleDefinition {
        Name("BackgroundUpload")

        Events("onProgress", "onDone")

        // Route UploadBus → sendEvent while the module is alive.
        OnCreate {
            UploadBus.listener = { event, payload -> sendEvent(event, payload) }
        }
        OnDestroy {
            // Clearing the listener means UploadBus no longer calls sendEvent on a module that has
            // been destroyed.
            UploadBus.listener = null
        }

        // Enqueue (or keep the already-enqueued job for) this id. KEEP is a no-op if the
        // same id is already queued/running.
        AsyncFunction("enqueue") { job: UploadJobRecord ->
            val request = OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(
                    workDataOf(
                        "id" to job.id,
                        "url" to job.url,
                        "file" to job.fileUri,
                        "type" to job.contentType,
                        "apikey" to job.apikey,
                    )
                )
                .addTag(TAG)
                .build()
            // `.result.get()` blocks until the enqueue is registered.
            WorkManager.getInstance(context).enqueueUniqueWork(nameOf(job.id), ExistingWorkPolicy.KEEP, request).result.get()
            // Returning Unit resolves the JS promise with no value once the enqueue is registered;
            // if get() throws, the call fails instead.
            Unit
        }

        // Latest job state for an id, as an OBJECT:
        //   { state: 'enqueued'|'running'|'blocked'|'succeeded'|'failed'|'cancelled'|'unknown',
        //     httpStatus, body, finishedAt, attempts, fraction }
        // The caller must key off `state`/`httpStatus`. Values are primitives, so
        // httpStatus/fraction round-trip cleanly through the bridge.
        AsyncFunction("status") { id: String ->
            val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(nameOf(id)).get()
            // An unfinished run is preferred; if every run is finished, the last in the list is
            // used, and an empty list gives 'unknown'.
            val current = infos.firstOrNull { !it.state.isFinished } ?: infos.lastOrNull()
                ?: return@AsyncFunction mapOf("state" to "unknown")
            // WorkManager fills outputData only when a run finishes, so enqueued or running jobs
            // report the defaults 0 and "".
            val out = current.outputData
            // finishedAt is converted from Long to Double so it reaches JS as a plain number;
            // fraction comes from the worker's progress data, not its output.
            mapOf(
                "state" to stateName(current.state),
                "httpStatus" to out.getInt("status", 0),
                "body" to (out.getString("body") ?: ""),
                "finishedAt" to out.getLong("finishedAt", 0L).toDouble(),
                "attempts" to current.runAttemptCount,
                "fraction" to current.progress.getFloat("fraction", 0f).toDouble(),
            )
        }

        // Cancel one upload by id.
        AsyncFunction("cancel") { id: String ->
            WorkManager.getInstance(context).cancelUniqueWork(nameOf(id))
            Unit
        }

        // Cancel everything in this module's tag.
        AsyncFunction("cancelAll") { promise: Promise ->
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
            // The promise resolves as soon as cancellation is requested, without waiting for the
            // jobs to stop.
            promise.resolve(null)
        }
    }

    /**
     * Since enqueue, status and cancel all use this name, one id always maps to one unique job,
     * which is what lets KEEP drop duplicates.
     */
    private fun nameOf(id: String) = "proxima-upload-$id"

    /**
     * The when covers all six WorkInfo states, so it needs no else branch.
     */
    private fun stateName(state: WorkInfo.State) = when (state) {
        WorkInfo.State.ENQUEUED -> "enqueued"
        WorkInfo.State.RUNNING -> "running"
        WorkInfo.State.BLOCKED -> "blocked"
        WorkInfo.State.SUCCEEDED -> "succeeded"
        WorkInfo.State.FAILED -> "failed"
        WorkInfo.State.CANCELLED -> "cancelled"
    }

    companion object {
        /**
         * Every enqueued request carries this tag, so cancelAll reaches every upload whatever its
         * id.
         */
        private const val TAG = "proxima-upload"
    }
}
