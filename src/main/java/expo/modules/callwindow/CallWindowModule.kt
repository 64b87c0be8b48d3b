/*
 * Connects a JavaScript call screen to Android's window, lifecycle, audio, network and
 * notification services. Lifecycle hooks and `setWindow` attach one Picture-in-Picture listener to
 * the current activity. Changes in that mode show or hide a Chronometer clock laid over the
 * content root, and emit deduplicated events. A separate on-screen flag combines resumed state,
 * screen power, keyguard and window focus. Ring operations leave as package-scoped broadcasts, and
 * ring state is read back from shared preferences. Static callbacks on `CallWindow` and
 * `CallTelecom` are set in OnCreate and cleared in OnDestroy, so events only reach a live module.
 */
package expo.modules.callwindow

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import java.security.MessageDigest

/**
 * `CallWindow` — JS ↔ native control of the in-call surface.
 *
 * `setWindow(armed, cameraOn, width, height)` arms the app's Picture-in-Picture
 * through `CallWindow.apply` and starts watching the window mode.
 * `isInPictureInPicture()` reports the current mode. `startCall` / `stopCall` drive
 * the `CallService` foreground service. `onPictureInPictureChange` events fire in
 * either direction, and a clock is drawn over the content while in the bubble.
 */
class CallWindowModule : Module() {

  /**
   * The activity that currently holds `pipListener`. It is held weakly so the module does not keep
   * a destroyed activity alive, and `watch` compares it by identity to avoid adding the listener
   * twice.
   */
  private var watched: WeakReference<ComponentActivity>? = null
  /**
   * Null until the first report, so the first `tell` always emits an event.
   */
  private var lastSent: Boolean? = null

  /** Live bubble clock. */
  private var clockView: android.widget.Chronometer? = null
  /**
   * When this is not empty, the clock shows this fixed text instead of counting.
   */
  private var clockWord: String = ""
  private var clockColour: Int = Color.WHITE
  private var clockShade: Int = 0
  /**
   * Call start in wall-clock milliseconds; 0 means there is no running count.
   */
  private var clockSince: Long = 0L

  /** Id of the headless JS task held by `keepJsAwake`. */
  private var awakeTask: Int? = null

  /**
   * Kept as a field so the exact same instance can be removed from the old activity.
   */
  private val pipListener =
    Consumer<PictureInPictureModeChangedInfo> { tell(it.isInPictureInPictureMode) }

  /**
   * The clock is refreshed on every call, but the event is sent only when the mode differs from
   * the last one sent.
   */
  private fun tell(inWindow: Boolean) {
    if (inWindow) showClock() else hideClock()
    if (lastSent == inWindow) return
    lastSent = inWindow
    sendEvent("onPictureInPictureChange", mapOf("inPictureInPicture" to inWindow))
  }

  /**
   * Builds the clock on the current activity's content root. A clock whose parent
   * is no longer that root is removed and replaced.
   */
  private fun showClock() {
    val a = activity() ?: return
    val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return
    // After the activity is recreated the old clock hangs off a different root, so it is detached
    // and rebuilt on the new one.
    clockView?.takeIf { it.parent != root }?.let { stale ->
      (stale.parent as? ViewGroup)?.removeView(stale)
      clockView = null
    }
    // An attached clock only gets its colours and text reapplied; `return` leaves `showClock` so
    // no second view is added.
    clockView?.let { renderClock(it); return }

    val c = android.widget.Chronometer(a).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
      typeface = clockFace(a)
      gravity = Gravity.CENTER
      isClickable = false
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    // Centred over the content at its natural size.
    root.addView(c, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER,
    ))
    clockView = c
    renderClock(c)
  }

  private fun hideClock() {
    val c = clockView ?: return
    // Stops ticking before the view is detached.
    c.stop()
    (c.parent as? ViewGroup)?.removeView(c)
    clockView = null
  }

  private fun renderClock(c: android.widget.Chronometer) {
    c.setTextColor(clockColour)
    c.setShadowLayer(8f, 0f, 1f, clockShade)
    // Example: `clockSince` = now − 90 000 ms and elapsedRealtime = 500 000 gives base 410 000, so
    // the clock starts at 01:30.
    if (clockSince > 0L && clockWord.isEmpty()) {
      // `clockSince` is wall-clock; Chronometer counts from an elapsedRealtime base,
      // so shift the call's start onto that timeline.
      c.base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - clockSince)
      c.start()
    } else {
      c.stop()
      c.text = clockWord
    }
  }

  /** Geologica SemiBold from the React Native font registry, else the default bold face. */
  private fun clockFace(a: Activity): Typeface = try {
    ReactFontManager.getInstance()
      .getTypeface("Geologica-SemiBold", Typeface.NORMAL, a.assets)
  } catch (_: Exception) {
    Typeface.DEFAULT_BOLD
  }

  override fun definition() = ModuleDefinition {
    Name("CallWindow")

    Events(
      "onPictureInPictureChange",
      "onAction",
      "onScreenChange",
      "onNetworkChange",
      "onTelecom",
      "onTelecomAudio",
    )

    // Static hooks forward native callbacks as events from this module instance.
    OnCreate {
      CallWindow.onAction = { id -> sendEvent("onAction", mapOf("id" to id)) }
      CallTelecom.onAction = { key -> sendEvent("onTelecom", mapOf("key" to key)) }
      CallTelecom.onAudio = { mode, device ->
        sendEvent("onTelecomAudio", mapOf("mode" to mode, "device" to device))
      }
      watchNetwork()
    }
    OnDestroy {
      unwatchNetwork()
      CallWindow.onAction = null
      CallTelecom.onAction = null
      CallTelecom.onAudio = null
      // Leaves Picture-in-Picture disarmed once the module is gone.
      CallWindow.armed = false
      watched?.get()?.removeOnPictureInPictureModeChangedListener(pipListener)
      watched = null
      unwatchFocus()
    }

    // The foreground activity may be a new instance, so the listeners are reattached. `tell` then
    // resyncs any mode change missed while in the background.
    OnActivityEntersForeground {
      watch()
      tell(CallWindow.inWindow(activity()))
      resumed = true
      watchFocus()
      screenChanged()
    }
    OnActivityEntersBackground {
      resumed = false
      screenChanged()
    }
    OnActivityDestroys {
      resumed = false
      unwatchFocus()
      screenChanged()
    }
    OnUserLeavesActivity {
      // Passes the user-leave hint with the current activity to `CallWindow`.
      CallWindow.leaving(activity())
    }

    Function("isInPictureInPicture") { -> CallWindow.inWindow(activity()) }

    // ── In-app telecom ──────────────────────────────────────────────────────
    Function("telecomRing") { caller: String, id: String ->
      appContext.reactContext?.applicationContext?.let { CallTelecom.ring(it, id, caller) }
    }
    // Skipped silently when there is no React context.
    Function("telecomDial") { caller: String, id: String ->
      appContext.reactContext?.applicationContext?.let { CallTelecom.dial(it, id, caller) }
    }
    Function("telecomAnswered") { -> CallTelecom.answered() }
    Function("telecomActive") { -> CallTelecom.active() }
    Function("telecomEndRing") { -> CallTelecom.endRing() }
    Function("telecomEnd") { -> CallTelecom.end() }
    Function("telecomRoute") { route: String -> CallTelecom.route(route) }

    // `since` arrives as a JS number and `toLong` truncates any fraction.
    AsyncFunction("setWindowClock") { since: Double, word: String, hex: String, shadeHex: String ->
      clockSince = since.toLong()
      clockWord = word
      // An unparsable colour keeps the previous value.
      try { clockColour = Color.parseColor(hex) } catch (_: Exception) {}
      try { clockShade = Color.parseColor(shadeHex) } catch (_: Exception) {}
      // The clock is rebuilt only while the window is in Picture-in-Picture; otherwise it is
      // removed.
      if (CallWindow.inWindow(activity())) showClock() else hideClock()
    }.runOnQueue(Queues.MAIN)

    // Holds a headless JS task while `keep` is true; started once, finished only
    // while it still runs.
    AsyncFunction("keepJsAwake") { keep: Boolean ->
      val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
      // Example: `keep` true twice starts one task. Then `false` finishes it if it is still
      // running and clears the id either way.
      val tasks = HeadlessJsTaskContext.getInstance(ctx)
      if (keep) {
        if (awakeTask == null) {
          // The config uses timeout 0 and allows the task while the app is in the foreground.
          awakeTask = tasks.startTask(
            HeadlessJsTaskConfig("ProximaCallAwake", Arguments.createMap(), 0, true),
          )
        }
      } else {
        awakeTask?.let { if (tasks.isTaskRunning(it)) tasks.finishTask(it) }
        awakeTask = null
      }
    }.runOnQueue(Queues.MAIN)

    // The listener is attached first so that a mode switch caused by `apply` is reported.
    AsyncFunction("setWindow") { armed: Boolean, cameraOn: Boolean, width: Int, height: Int ->
      watch()
      CallWindow.armed = armed
      CallWindow.cameraOn = cameraOn
      // Zero or negative sizes become 1, e.g. width 0 gives an aspect of 1:height.
      CallWindow.aspectW = width.coerceAtLeast(1)
      CallWindow.aspectH = height.coerceAtLeast(1)
      val a = activity()
      CallWindow.apply(a)
      // Disarming while in the bubble sends the task to the back.
      if (!armed && CallWindow.inWindow(a)) a?.moveTaskToBack(false)
    }.runOnQueue(Queues.MAIN)

    // `since` is truncated to whole milliseconds before it is passed to `CallService`.
    AsyncFunction("startCall") { title: String, text: String, since: Double, colour: String ->
      appContext.reactContext?.let { ctx ->
        CallService.show(ctx.applicationContext, title, text, since.toLong(), colour)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("ring") { p: Map<String, String> ->
      handOff("ring", p)
    }
    AsyncFunction("cancelRing") { p: Map<String, String> ->
      handOff("cancel", p)
    }

    // Ring lifecycle ops, limited to RING_OPS.
    AsyncFunction("ringOp") { op: String, p: Map<String, String> ->
      if (op in RING_OPS) handOff(op, p)
    }

    AsyncFunction("clearChat") { roomId: String ->
      handOff("chat-clear", mapOf("roomId" to roomId))
    }

    // VERSION of the app's `ringing.ProximaPush` class, or 0 when it is absent.
    Function("pushDrawing") { ->
      val app = appContext.reactContext?.packageName ?: return@Function 0
      // The class name is built from the package name. A missing class, a missing field or a field
      // that is not a static int all yield 0.
      try { Class.forName("$app.ringing.ProximaPush").getField("VERSION").getInt(null) }
      catch (_: Throwable) { 0 }
    }

    // Only these two push ops are forwarded.
    AsyncFunction("pushOp") { op: String, details: Map<String, String> ->
      if (op == "push-clear" || op == "push-failed") {
        // Any other op is dropped without error.
        handOff(op, details)
      }
    }

    Function("ringOver") { id: String -> ringOver(id) }

    Function("ringNonceOk") { nonce: String -> ringNonceOk(nonce) }

    Function("isOnScreen") { -> onScreenNow() }

    // True unless API 34+ reports full-screen intents as disallowed.
    Function("canFullScreen") { ->
      val app = appContext.reactContext?.applicationContext ?: return@Function true
      // Below API 34 there is no such check, so true is returned without asking.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
      val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return@Function true
      nm.canUseFullScreenIntent()
    }

    // Name of the first Bluetooth output device, "Bluetooth" when it has none, or null.
    Function("bluetoothAudio") { ->
      val app = appContext.reactContext?.applicationContext ?: return@Function null
      val audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        ?: return@Function null
      // Classic Bluetooth profiles; BLE headsets are added only from API 31.
      val kinds = mutableSetOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) kinds.add(AudioDeviceInfo.TYPE_BLE_HEADSET)
      // Takes the first match in the order `getDevices` returns.
      val device = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .firstOrNull { it.type in kinds } ?: return@Function null
      // A null or blank product name falls back to the generic label.
      device.productName?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "Bluetooth"
    }

    AsyncFunction("stopCall") { ->
      appContext.reactContext?.let { ctx ->
        CallService.stop(ctx.applicationContext)
      }
    }.runOnQueue(Queues.MAIN)
  }

  private fun activity(): Activity? = appContext.currentActivity

  /** Broadcasts a ring operation with its payload to this app's own package. */
  private fun handOff(op: String, payload: Map<String, String>) {
    // Without a context the broadcast is silently dropped.
    val app = appContext.reactContext?.applicationContext ?: return
    Intent(RING_ACTION)
      .setPackage(app.packageName)
      .apply {
        payload.forEach { (k, v) -> putExtra(k, v) }
        // Put after the payload, so a payload key equal to `RING_OP` is overwritten by `op`.
        putExtra(RING_OP, op)
      }
      .let(app::sendBroadcast)
  }

  /**
   * Foreground liveness: resumed, interactive, and either unlocked or holding
   * window focus over the keyguard. A missing system service does not count against it.
   */
  private fun onScreenNow(): Boolean {
    val a = activity() ?: return false
    val power = a.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val km = a.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing PowerManager counts as awake.
    val awake = power?.isInteractive ?: true
    // While the keyguard is locked, window focus means the activity is showing over the lock
    // screen.
    return resumed && awake && (km?.isKeyguardLocked != true || a.hasWindowFocus())
  }

  private var lastScreen: Boolean? = null

  /** Emits `onScreenChange` only when the on-screen state changes. */
  private fun screenChanged() {
    // `lastScreen` starts null, so the first call always emits.
    val now = onScreenNow()
    if (lastScreen == now) return
    lastScreen = now
    sendEvent("onScreenChange", mapOf("onScreen" to now))
  }

  /**
   * Written only by the lifecycle hooks and read by `onScreenNow`.
   */
  private var resumed = false

  /** The activity whose window focus is watched. */
  private var focusOn: WeakReference<Activity>? = null

  /**
   * A field, so the same instance can be removed later.
   */
  private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener {
    screenChanged()
  }

  private fun watchFocus() {
    val a = activity() ?: return
    // For the same activity nothing changes; a different one is detached from the previous
    // activity first.
    if (focusOn?.get() === a) return
    unwatchFocus()
    val vto = a.window?.decorView?.viewTreeObserver ?: return
    // A dead observer cannot take listeners, so `focusOn` stays null.
    if (!vto.isAlive) return
    vto.addOnWindowFocusChangeListener(focusListener)
    focusOn = WeakReference(a)
  }

  private fun unwatchFocus() {
    // If the activity was already collected there is nothing to remove, but the reference is still
    // cleared.
    focusOn?.get()
      ?.window?.decorView?.viewTreeObserver
      ?.takeIf { it.isAlive }
      ?.removeOnWindowFocusChangeListener(focusListener)
    focusOn = null
  }

  private fun watch() {
    val a = activity() as? ComponentActivity ?: return
    // Re-adding to the same activity would duplicate events, so identity is checked first.
    if (watched?.get() === a) return
    watched?.get()?.removeOnPictureInPictureModeChangedListener(pipListener)
    a.addOnPictureInPictureModeChangedListener(pipListener)
    watched = WeakReference(a)
  }

  // ── Network ──────────────────────────────────────────────────────────────
  // Reports default-network changes to JS. The first network seen after
  // registering and a return to the same network are not reported.

  private var net: android.net.Network? = null
  /**
   * False until the first `onAvailable`, which only records the network.
   */
  private var primed = false

  private var netCallback:
    android.net.ConnectivityManager.NetworkCallback? = null

  private fun watchNetwork() {
    // Makes repeated calls register only once.
    if (netCallback != null) return
    val app = appContext.reactContext?.applicationContext ?: return
    val m =
      app.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
    val cb = object : android.net.ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: android.net.Network) {
        // Example: A arrives with nothing sent, then B sends "available", and a repeated B sends
        // nothing.
        val before = net
        net = network
        if (primed && network != before) sendEvent("onNetworkChange", mapOf("network" to "available"))
        primed = true
      }
      override fun onLost(network: android.net.Network) {
        // Losing a network that is not the current one is ignored.
        if (network != net) return
        net = null
        sendEvent("onNetworkChange", mapOf("network" to "lost"))
      }
    }
    // On failure `netCallback` stays null, so a later `watchNetwork` can retry.
    try {
      m.registerDefaultNetworkCallback(cb)
      netCallback = cb
    } catch (_: Exception) {}
  }

  private fun unwatchNetwork() {
    val cb = netCallback ?: return
    // Cleared before unregistering, so a second call returns at once even if unregistering throws.
    netCallback = null
    (appContext.reactContext?.applicationContext
      ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager)
      ?.let { m -> try { m.unregisterNetworkCallback(cb) } catch (_: Exception) {} }
  }

  companion object {
    /** Action of the ring broadcast, delivered only to this app's package. */
    const val RING_ACTION = "proxima.ring.HANDOFF"
    const val RING_OP = "proxima.op"

    /** Ring lifecycle ops that `ringOp` may broadcast. */
    val RING_OPS = setOf("taken", "done", "missed")
    /**
     * Shared preferences file read by `ringOver` and `ringNonceOk`.
     */
    const val RING_PREFS = "proxima.ring"
    /**
     * Freshness window of the stored nonce.
     */
    const val RING_NONCE_FOR_MS = 60_000L

    /** How long a recorded ring end state counts as settled. */
    const val SETTLED_FOR_MS = 120_000L
  }

  /** Whether `id` was recorded as cancelled, done or missed within SETTLED_FOR_MS. */
  private fun ringOver(id: String): Boolean {
    // An empty id never matches.
    if (id.isEmpty()) return false
    val app = appContext.reactContext?.applicationContext ?: return false
    val prefs = app.getSharedPreferences(RING_PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // Each state uses a pair of keys, e.g. "done" and "doneAt". Example: now 1 000 000 and doneAt
    // 900 000 gives 100 000 < 120 000, so the ring is over. A missing timestamp reads as 0 and
    // falls outside the window.
    return listOf("cancelled", "done", "missed").any { key ->
      prefs.getString(key, null) == id &&
        now - prefs.getLong("${key}At", 0) < SETTLED_FOR_MS
    }
  }

  /** Whether `offered` matches the stored ring nonce while it is still fresh. */
  private fun ringNonceOk(offered: String): Boolean {
    if (offered.isEmpty()) return false
    val app = appContext.reactContext?.applicationContext ?: return false
    val prefs = app.getSharedPreferences(RING_PREFS, Context.MODE_PRIVATE)
    // A missing nonce fails.
    val nonce = prefs.getString("nonce", null) ?: return false
    // A missing "at" reads as 0, making the nonce stale. Example: at = now − 60 000 is already ≥
    // the limit and rejected.
    if (nonce.isEmpty() ||
      System.currentTimeMillis() - prefs.getLong("at", 0) >= RING_NONCE_FOR_MS
    ) return false
    // Constant-time comparison.
    return MessageDigest.isEqual(nonce.toByteArray(), offered.toByteArray())
  }

}
