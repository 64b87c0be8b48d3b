// Stand-in for React Native's HeadlessJsTaskService: a started service that asks its subclass
// for a task config and starts that task in the app's React context, keeping a wake lock while
// tasks may run.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

abstract class HeadlessJsTaskService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent) ?: return START_NOT_STICKY
    startTask(config)
    return START_REDELIVER_INTENT
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  protected fun startTask(config: HeadlessJsTaskConfig) {
    acquireWakeLockNow(this)
    val context = (application as ReactApplication).reactHost?.currentReactContext
      ?: throw IllegalStateException("no React context to run ${config.taskKey}")
    HeadlessJsTaskContext.getInstance(context).startTask(config)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    /** Takes the shared partial wake lock, once, so the device stays awake for the task. */
    @JvmStatic @Synchronized fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
        .apply {
          setReferenceCounted(false)
          acquire()
        }
    }
  }
}
