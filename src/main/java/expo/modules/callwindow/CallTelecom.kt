/*
 * Keeps one call at a time registered with Android's Telecom service through a self-managed phone
 * account, and mirrors its state both ways. ring and dial first claim a "wanted" slot under the
 * lock, then ask Telecom for the call. The service answers through created, which turns the wanted
 * entry into the current ProximaConnection, or through failed, which releases the slot. Before the
 * connection exists, the app's own events (answered, active, endRing, end) rewrite the wanted
 * state; after that, they move the connection. Telecom's gestures come back through the FromSystem
 * methods, and drop frees current so a new call can start.
 */
package expo.modules.callwindow

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * The layer through which the call belongs to the system — registering the
 * account, placing the connection, mirroring Telecom's state onto ours and
 * handing the system's own answer/reject back to the app.
 *
 * The intents of the current ring are held here, in the native layer, so the
 * system's own answer and reject can still use them.
 */
object CallTelecom {
    /**
     * Keys under which ring and dial put the call's key and display name in the extras that
     * Telecom hands back to created.
     */
    const val EXTRA_KEY = "proxima.key"
    const val EXTRA_WHO = "proxima.who"

    /**
     * Id of the phone account; with the service component it forms the handle that register, ring,
     * dial and created must all agree on.
     */
    private const val ACCOUNT = "proxima"
    private const val TAG = "proxima-telecom"

    /**
     * Self-managed phone accounts and connections need API 26; below it register refuses, so ring
     * and dial do nothing.
     */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // The connection Telecom accepted, if any.
    @Volatile private var current: ProximaConnection? = null
    /**
     * Guards current, wanted and intents together, so checking that no call is pending or live and
     * claiming the slot happen as one step.
     */
    private val lock = Any()

    // A call asked of Telecom whose connection isn't created yet: its key and
    // state ("ring", "dial" or "active").
    @Volatile private var wanted: Pair<String, String>? = null

    // The intents that are ours in case the call is accepted or declined on
    // the system screen, not in our UI.
    @Volatile private var intents: Triple<String, PendingIntent?, PendingIntent?>? = null

    // Telecom's gestures, passed on to the app.
    @Volatile var onAction: ((String) -> Unit)? = null

    /**
     * Set only after a successful registration; a refused registration is tried again on the next
     * ring or dial.
     */
    @Volatile private var registered = false

    // Reports the current audio route and the available ones.
    @Volatile var onAudio: ((current: String?, available: List<String>) -> Unit)? = null

    /**
     * The same handle is used in every call, so the account registered here is the one Telecom
     * uses for incoming and outgoing calls.
     */
    private fun handle(ctx: Context) =
        PhoneAccountHandle(ComponentName(ctx, ProximaConnectionService::class.java), ACCOUNT)

    private fun manager(ctx: Context) =
        ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager

    /**
     * A blank name falls back to a fixed one, so who = "" gives sip:Proxima; the sip scheme is the
     * one the account declares.
     */
    private fun address(who: String) = Uri.fromParts("sip", who.ifBlank { "Proxima" }, null)

    private fun register(ctx: Context): Boolean {
        if (!supported()) return false
        if (registered) return true
        val tm = manager(ctx) ?: return false
        return try {
            // The account is labelled with the app's name as the system shows it.
            val label = ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
            tm.registerPhoneAccount(
                PhoneAccount.builder(handle(ctx), label)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("sip")
                    .build()
            )
            registered = true
            true
        } catch (e: Exception) {
            Log.w(TAG, "register refused", e)
            false
        }
    }

    /**
     * Puts an incoming call on the system's screen. The answer/decline
     * `PendingIntent`s, when given, are kept for the system's own answer and
     * reject.
     */
    fun ring(
        ctx: Context,
        key: String,
        who: String,
        answer: PendingIntent? = null,
        decline: PendingIntent? = null,
    ) {
        // An empty key is refused because created and failed read a missing key as "", which must
        // never match a wanted call.
        if (key.isEmpty() || !register(ctx)) return
        synchronized(lock) {
            // Intents are stored before the one-call check, so even a ring that is turned away
            // replaces the saved intents; a ring with neither intent keeps the earlier ones.
            if (answer != null || decline != null) intents = Triple(key, answer, decline)
            // One call at a time: while another one is pending or live, the
            // ring is not put on the system's screen.
            if (current != null || wanted != null) return
            wanted = key to "ring"
        }
        // From here on, only the application context is passed to Telecom.
        val app = ctx.applicationContext
        try {
            // Every way out after the slot is claimed goes through clear; otherwise wanted would
            // stay set and block every later ring and dial.
            val tm = manager(app)
                ?: return clear(key)
            if (!tm.isIncomingCallPermitted(handle(app))) return clear(key)
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address(who))
                putString(EXTRA_KEY, key)
                putString(EXTRA_WHO, who)
            }
            // The answer comes back later: created with incoming = true on success, failed
            // otherwise.
            tm.addNewIncomingCall(handle(app), extras)
        } catch (e: Exception) {
            Log.w(TAG, "ring refused", e)
            clear(key)
        }
    }

    /**
     * Places an outgoing call through Telecom. The `Connection` arrives
     * later, in [created].
     */
    fun dial(ctx: Context, key: String, who: String) {
        if (key.isEmpty() || !register(ctx)) return
        synchronized(lock) {
            if (current != null || wanted != null) return
            wanted = key to "dial"
        }
        val app = ctx.applicationContext
        try {
            val tm = manager(app)
                ?: return clear(key)
            if (!tm.isOutgoingCallPermitted(handle(app))) return clear(key)
            val extras = Bundle().apply {
                putString(EXTRA_KEY, key)
                putString(EXTRA_WHO, who)
            }
            val params = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(app))
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
            }
            // Key and name travel in the outgoing extras bundle, where created looks for them when
            // incoming is false.
            tm.placeCall(address(who), params)
        } catch (e: Exception) {
            Log.w(TAG, "dial refused", e)
            clear(key)
        }
    }

    /**
     * Releases the slot only if it still belongs to this key, so a late failure for an older call
     * cannot wipe a newer request.
     */
    private fun clear(key: String) = synchronized(lock) {
        if (wanted?.first == key) wanted = null
    }

    /**
     * The call was answered: the ring's intents are dropped, and a ringing
     * connection — or the one still wanted — becomes active.
     */
    fun answered() = synchronized(lock) {
        // Once the app has answered, the ring's intents are spent, so a later answer from the
        // system screen will not send them again.
        intents = null
        val c = current
        if (c != null) {
            // Only a ringing connection moves; a dialing one is left for active to promote.
            if (c.state == Connection.STATE_RINGING) c.setActive()
        } else wanted = wanted?.let { it.first to "active" }
    }

    /**
     * The call is up: the connection becomes active unless it is already
     * active or on hold; a call still wanted will start active.
     */
    fun active() = synchronized(lock) {
        val c = current
        if (c != null) {
            // Holding counts as up, so a repeated active event does not pull a held call back; a
            // dialing or ringing connection becomes active.
            if (c.state != Connection.STATE_ACTIVE && c.state != Connection.STATE_HOLDING) c.setActive()
        } else wanted = wanted?.let { it.first to "active" }
    }

    /**
     * The ring stopped without an answer here: a ringing connection is
     * dropped as missed, a ring still wanted is forgotten.
     */
    fun endRing() = synchronized(lock) {
        val c = current
        if (c != null) {
            // A connection past ringing is left untouched, since ending a live call is end's job.
            if (c.state == Connection.STATE_RINGING) drop(c, DisconnectCause.MISSED)
        } else if (wanted?.second == "ring") wanted = null
    }

    /**
     * The call ended: it ends on the system's screen too, whatever the state
     * of the connection — a wanted one that never got created included.
     */
    fun end() = synchronized(lock) {
        // Clearing wanted means any connection Telecom creates after this point is refused in
        // created with CANCELED.
        wanted = null
        intents = null
        current?.let { drop(it, DisconnectCause.LOCAL) }
    }

    /** Moves the call's audio to the named route; unknown names are ignored. */
    fun route(name: String) {
        // Without a connection there is no route to change, and an unknown name leaves the route
        // as it is.
        val c = current ?: return
        val type = when (name) {
            "earpiece" -> CallAudioState.ROUTE_EARPIECE
            "speaker" -> CallAudioState.ROUTE_SPEAKER
            "bluetooth" -> CallAudioState.ROUTE_BLUETOOTH
            "wired" -> CallAudioState.ROUTE_WIRED_HEADSET
            else -> return
        }
        try {
            c.setAudioRoute(type)
        } catch (e: Exception) {
            Log.w(TAG, "route refused", e)
        }
    }

    // ── Calls coming from the service ────────────────────────────────────

    fun created(ctx: Context, request: ConnectionRequest?, incoming: Boolean): Connection {
        // Key and name are looked up at the top level of the request extras first, then in the
        // nested incoming or outgoing bundle; if neither has them they become "".
        val parts = request?.extras
        val extras = if (incoming) parts?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            else parts?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
        val key = parts?.getString(EXTRA_KEY) ?: extras?.getString(EXTRA_KEY) ?: ""
        val who = parts?.getString(EXTRA_WHO) ?: extras?.getString(EXTRA_WHO) ?: ""

        synchronized(lock) {
            val want = wanted
            // The request is refused unless it carries the key still wanted and no connection is
            // live: for example after end cleared wanted, or when the key is "" because the extras
            // were missing.
            if (want == null || want.first != key || current != null) {
                return Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
            }
            val c = ProximaConnection(ctx.applicationContext, key)
            // Self-managed, so the app draws the call itself; hold and mute are offered to the
            // system.
            c.connectionProperties = Connection.PROPERTY_SELF_MANAGED
            c.connectionCapabilities = (Connection.CAPABILITY_HOLD or
                Connection.CAPABILITY_SUPPORT_HOLD or
                Connection.CAPABILITY_MUTE)
            c.setAudioModeIsVoip(true)
            c.setAddress(address(who), TelecomManager.PRESENTATION_ALLOWED)
            c.setCallerDisplayName(who.ifBlank { "Proxima" }, TelecomManager.PRESENTATION_ALLOWED)
            // A call already answered before the connection existed starts active.
            if (want.second == "active") c.setActive()
            else if (incoming) c.setRinging() else c.setDialing()
            current = c
            // Setting current and clearing wanted together keeps exactly one of the two describing
            // the call.
            wanted = null
            return c
        }
    }

    fun failed(request: ConnectionRequest?) {
        // Only the top-level extras are read here, so a key found only in the nested bundle gives
        // "" and clear then does nothing.
        val key = request?.extras?.getString(EXTRA_KEY) ?: ""
        Log.w(TAG, "Telecom would not take the call")
        clear(key)
    }

    // ── The system's gestures ────────────────────────────────────────────

    /**
     * The answer came from Telecom: the ring's answer intent is sent if there
     * is one; otherwise the app is told. With neither, the call is dropped
     * as missed.
     */
    fun answerFromSystem(ctx: Context, c: ProximaConnection) {
        // The intents are taken and cleared in one step, whether or not the key matches, so each
        // is used at most once.
        val pi = synchronized(lock) {
            (intents?.takeIf { it.first == c.key }?.second).also { intents = null }
        }
        // The connection becomes active only after the intent was actually sent; a failed send
        // falls through to the app.
        if (pi != null && send(ctx, pi, activity = true)) {
            c.setActive()
            return
        }
        val sink = onAction
        // With a listener, the connection stays ringing until the app calls answered or active;
        // with no listener, it ends as missed.
        if (sink != null) sink("answer") else drop(c, DisconnectCause.MISSED)
    }

    /** The decline came from Telecom: the ring's decline intent is sent, or else the app is told; the call ends here either way. */
    fun rejectFromSystem(ctx: Context, c: ProximaConnection) {
        val pi = synchronized(lock) {
            (intents?.takeIf { it.first == c.key }?.third).also { intents = null }
        }
        // The app hears "reject" only when no decline intent could be sent, so a decline is never
        // reported twice.
        if (pi == null || !send(ctx, pi, activity = false)) onAction?.invoke("reject")
        drop(c, DisconnectCause.REJECTED)
    }

    /** The call ended from the system's screen: handled like the window's hang-up button. */
    fun hangUpFromSystem(ctx: Context, c: ProximaConnection) {
        // Takes the same path as the window's hang-up button, so with no listener the call's
        // service is stopped.
        CallWindow.dispatch(ctx, CallWindow.ACTION_HANG_UP)
        drop(c, DisconnectCause.LOCAL)
    }

    /** Telecom aborted the connection. */
    fun aborted(c: ProximaConnection) = drop(c, DisconnectCause.CANCELED)

    /**
     * Returns null when no listener is set.
     */
    fun held(on: Boolean): Unit? = onAction?.invoke(if (on) "hold" else "unhold")

    fun audio(state: CallAudioState?) {
        if (state == null) return
        // This order fixes the order of the available list: a mask with earpiece, speaker and
        // bluetooth yields ["bluetooth", "earpiece", "speaker"].
        val order = listOf(
            CallAudioState.ROUTE_BLUETOOTH,
            CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_SPEAKER,
        )
        // Each route is one bit of the supported mask, so a route is listed when its bit is set.
        val available = order.filter { state.supportedRouteMask and it != 0 }.mapNotNull(::routeName)
        // The current route is reported as null if routeName has no name for it.
        onAudio?.invoke(routeName(state.route), available)
    }

    private fun routeName(type: Int) = when (type) {
        CallAudioState.ROUTE_EARPIECE -> "earpiece"
        CallAudioState.ROUTE_SPEAKER -> "speaker"
        CallAudioState.ROUTE_WIRED_HEADSET -> "wired"
        CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
        else -> null
    }

    /**
     * Clears current only if it is this very connection, so dropping a stale one never frees a
     * newer call's slot; the slot is freed before disconnecting.
     */
    private fun drop(c: ProximaConnection, cause: Int) {
        synchronized(lock) { if (current === c) current = null }
        try {
            c.setDisconnected(DisconnectCause(cause))
            // The connection is destroyed after its disconnect cause is set; errors are only
            // logged, because the slot is already free.
            c.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "drop", e)
        }
    }

    private fun send(ctx: Context, pi: PendingIntent, activity: Boolean): Boolean {
        return try {
            // Only the answer intent asks to start an activity from the background; the decline
            // intent is sent plainly.
            if (activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ blocks unsolicited background activity starts,
                // but we're here to honour an action the user pressed: let
                // the sender open the screen that answers for us.
                val opts = ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                // This overload takes options; the nulls mean no fill-in intent, completion
                // callback, handler or required permission.
                pi.send(ctx, 0, null, null, null, null, opts.toBundle())
            } else {
                pi.send()
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "intent", e)
            false
        }
    }
}
