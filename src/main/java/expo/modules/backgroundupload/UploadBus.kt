/*
 * Holds one optional callback and hands each event's name and body map to it; when no listener is
 * set, events are dropped.
 */
package expo.modules.backgroundupload

/**
 * Forwards upload events to a single registered listener.
 */
object UploadBus {
  /**
   * Receives each emitted event. Failures thrown by it are swallowed by [emit].
   */
  @Volatile
  var listener: ((name: String, body: Map<String, Any>) -> Unit)? = null

  fun emit(name: String, body: Map<String, Any>) {
    try {
      // The property is read once through ?. so a concurrent reset to null skips the event instead
      // of throwing.
      listener?.invoke(name, body)
    } catch (_: Throwable) {
      // Best effort; a listener failure is ignored.
    }
  }
}
