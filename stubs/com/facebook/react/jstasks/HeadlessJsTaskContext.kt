// Stand-in for React Native's HeadlessJsTaskContext: starts, tracks and finishes the headless
// tasks of one React context. No JavaScript runs here, so a started task stays running until it
// is finished; `started` records every task that would have been handed to JavaScript.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

class HeadlessJsTaskContext private constructor(private val context: ReactContext) {
  private var lastId = 0
  private val running = LinkedHashMap<Int, HeadlessJsTaskConfig>()
  val started = mutableListOf<HeadlessJsTaskConfig>()

  @Synchronized fun startTask(config: HeadlessJsTaskConfig): Int {
    check(config.isAllowedInForeground || !context.isResumed) {
      "Tried to start task ${config.taskKey} while in foreground, but this is not allowed."
    }
    val id = ++lastId
    running[id] = config
    started.add(config)
    return id
  }

  @Synchronized fun isTaskRunning(taskId: Int): Boolean = running.containsKey(taskId)

  @Synchronized fun finishTask(taskId: Int) {
    running.remove(taskId)
  }

  companion object {
    private val INSTANCES = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic @Synchronized fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      INSTANCES.getOrPut(context) { HeadlessJsTaskContext(context) }
  }
}
