/*
 * Builds the picture-in-picture parameters for the call's activity from shared fields and turns
 * the window's two buttons into actions for the app. Callers set armed, cameraOn and the aspect
 * fields, then call apply to push fresh parameters to the activity. The fields are read only when
 * params builds them, so a change shows only after the next apply. The buttons are broadcasts to
 * CallWindowReceiver with the two action strings, and dispatch forwards those actions to onAction,
 * or stops CallService for a hang-up nobody hears.
 */
package expo.modules.callwindow

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational

/**
 * The call's picture-in-picture window — the system's PiP, with hang-up and
 * camera buttons of its own.
 *
 * This layer only gives the activity the shape of the window (aspect ratio
 * and buttons) and hears back the buttons. It decides nothing about the
 * call: it reports which button was pressed, and with nobody listening a
 * hang-up stops [CallService].
 */
object CallWindow {
    const val ACTION_HANG_UP = "expo.modules.callwindow.HANG_UP"
    const val ACTION_CAMERA = "expo.modules.callwindow.CAMERA"

    /**
     * While true, the window opens when the user leaves the app: by auto-enter on Android 12+,
     * through leaving before that.
     */
    @Volatile var armed = false
    @Volatile var cameraOn = false
    /**
     * Width and height of the aspect ratio, 9:16 portrait by default; a ratio the system refuses
     * is swallowed in apply.
     */
    @Volatile var aspectW = 9
    @Volatile var aspectH = 16

    /** Receives the name of the window's button that was pressed. */
    @Volatile var onAction: ((String) -> Unit)? = null

    fun supported(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** A broadcast to our own receiver, limited to this package. */
    private fun broadcast(context: Context, action: String, code: Int) =
        PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, CallWindowReceiver::class.java).setAction(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Fixed request codes with FLAG_UPDATE_CURRENT make each rebuild reuse the same PendingIntent
     * for each button, and FLAG_IMMUTABLE keeps senders from altering it.
     */
    fun hangUpIntent(context: Context): PendingIntent = broadcast(context, ACTION_HANG_UP, 7301)
    private fun cameraIntent(context: Context): PendingIntent = broadcast(context, ACTION_CAMERA, 7302)

    /**
     * The window's parameters: aspect ratio, the camera and hang-up buttons
     * and, on Android 12+, entering the window on its own while armed.
     */
    fun params(context: Context): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        // The camera button shows what a press will do: with the camera on, it offers to turn it
        // off.
        val camera = if (cameraOn) RemoteAction(
            Icon.createWithResource(context, R.drawable.call_window_camera_off),
            "Turn camera off",
            "Turn camera off",
            cameraIntent(context),
        ) else RemoteAction(
            Icon.createWithResource(context, R.drawable.call_window_camera_on),
            "Turn camera on",
            "Turn camera on",
            cameraIntent(context),
        )
        val hangUp = RemoteAction(
            Icon.createWithResource(context, R.drawable.call_window_hang_up),
            "Hang up",
            "Hang up",
            hangUpIntent(context),
        )
        return PictureInPictureParams.Builder().apply {
            setAspectRatio(Rational(aspectW, aspectH))
            // The camera button comes first, then hang-up.
            setActions(listOf(camera, hangUp))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setAutoEnterEnabled(armed)
                // The system covers size changes with its own transition
                // instead of resizing the window seamlessly.
                setSeamlessResizeEnabled(false)
            }
        }.build()
    }

    /**
     * Applies the current shape to the activity. If the window is already
     * open it is updated without closing it.
     */
    fun apply(activity: Activity?) {
        val a = activity ?: return
        if (!supported(a)) return
        // Errors from the system are ignored, leaving the previous parameters in place.
        try { params(a)?.let(a::setPictureInPictureParams) } catch (_: Exception) {}
    }

    /** Enters the window by hand when the app is left while armed, on systems without auto-enter. */
    fun leaving(activity: Activity?) {
        val a = activity ?: return
        if (!armed || !supported(a)) return
        // Android 12+ enters on its own, through `setAutoEnterEnabled`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        // Entering by hand happens only before Android 12 and only while armed; failures are
        // ignored.
        try { params(a)?.let(a::enterPictureInPictureMode) } catch (_: Exception) {}
    }

    /**
     * False for a null activity.
     */
    fun inWindow(activity: Activity?): Boolean = activity?.isInPictureInPictureMode == true

    /**
     * A button in the window. With nobody listening, hanging up still stops
     * the call's service.
     */
    fun dispatch(context: Context, action: String) {
        val sink = onAction
        when (action) {
            // "hangup" goes to the listener when there is one; only without a listener is the
            // service stopped here.
            ACTION_HANG_UP -> if (sink != null) sink("hangup")
                else CallService.stop(context)
            // A camera press with nobody listening is dropped, and unknown actions are ignored.
            ACTION_CAMERA -> sink?.invoke("camera")
        }
    }
}
