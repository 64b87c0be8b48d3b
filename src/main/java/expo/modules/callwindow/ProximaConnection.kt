/*
 * Binds one call's Telecom connection to its key and forwards every system callback to
 * CallTelecom, which holds the call's state and listeners.
 */
package expo.modules.callwindow

import android.content.Context
import android.telecom.CallAudioState
import android.telecom.Connection

/**
 * The `Connection` that represents the call in the system's view.
 *
 * It passes Telecom's calls on to [CallTelecom].
 */
class ProximaConnection(private val ctx: Context, val key: String) : Connection() {

    override fun onAnswer() = CallTelecom.answerFromSystem(ctx, this)
    /**
     * Both answer overloads behave the same, and the video state is ignored.
     */
    override fun onAnswer(videoState: Int) = CallTelecom.answerFromSystem(ctx, this)

    /** Telecom rejected the ring from the system's screen. */
    override fun onReject() = CallTelecom.rejectFromSystem(ctx, this)

    /** The call ended from the system's screen. */
    override fun onDisconnect() = CallTelecom.hangUpFromSystem(ctx, this)

    /** Telecom aborted the call: it is dropped without telling anyone. */
    override fun onAbort() = CallTelecom.aborted(this)

    /**
     * The connection's own state changes first, so the app hears of hold or unhold after Telecom
     * already sees it.
     */
    override fun onHold() { setOnHold(); CallTelecom.held(true) }
    override fun onUnhold() { setActive(); CallTelecom.held(false) }
    override fun onCallAudioStateChanged(state: CallAudioState?) = CallTelecom.audio(state)
}
