/*
 * Draws the data pushes that are neither calls nor chat messages as one custom notification per
 * push tag, with up to three quick-action pills. A push it draws carries style "1", a kind other
 * than call, call-cancel and message, a tag keying the notification, a line and optionally a
 * title, colour and roomId. Its pills come as a JSON array in "pills", each {"op": "same" |
 * "onmyway" | "answer", "answer": text}; a pill is a broadcast to ProximaPushReceiver carrying op,
 * tag, its answer and the push's roomId, flareId, fkind, sender and who. settled and failed redraw
 * the tagged notification with a new line and no pills, keeping its title and tap; clear removes
 * it.
 */
package com.dorvidor.app.ringing

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorvidor.app.MainActivity
import com.dorvidor.app.R
import org.json.JSONArray

object ProximaPush {
    /** The push drawing this build has; the app reads it through CallWindow's pushDrawing. */
    const val VERSION = 1

    /** Paired with the push's tag in every notify and cancel. */
    private const val ID = 7201

    /** The pill views of the expanded layout: the pill, its background and its label. */
    private val PILLS = listOf(
        Triple(R.id.proxima_push_pill1, R.id.proxima_push_pill1_bg, R.id.proxima_push_pill1_text),
        Triple(R.id.proxima_push_pill2, R.id.proxima_push_pill2_bg, R.id.proxima_push_pill2_text),
        Triple(R.id.proxima_push_pill3, R.id.proxima_push_pill3_bg, R.id.proxima_push_pill3_text),
    )

    /** The push's values that every pill hands on to the receiver. */
    private val CARRIED = listOf("roomId", "flareId", "fkind", "sender", "who")

    private val ID_SHAPE = Regex("^[0-9a-fA-F-]{36}$")

    fun handles(d: Map<String, String>): Boolean =
        d["style"] == "1" &&
            d["kind"] !in listOf("call", "call-cancel", "message") &&
            !d["tag"].isNullOrBlank() &&
            !d["line"].isNullOrBlank()

    /** Request codes of one tag: the open intent, then one per pill. */
    private fun code(tag: String): Int = 0x60000 + (tag.hashCode() and 0xFFFF) * 4

    private fun locked(context: Context, roomId: String?): Boolean =
        context.getSharedPreferences(ProximaMessagingService.LOCK_PREFS, Context.MODE_PRIVATE)
            .getString(ProximaMessagingService.LOCK_ROOM, null)
            ?.let { it.isNotEmpty() && it == roomId } == true

    fun post(context: Context, d: Map<String, String>, scheme: String) {
        val tag = d["tag"] ?: return
        // A push for the locked couples room shows only generic wording and no actions.
        val hidden = locked(context, d["roomId"])
        val title = if (hidden) "Proxima" else d["title"]?.takeIf { it.isNotBlank() } ?: "Proxima"
        val line = if (hidden) "New message in your couples room" else d["line"] ?: return
        val pills = if (hidden) emptyList() else pills(context, d, tag)

        // A room id shaped like a UUID opens its thread; anything else opens the root.
        val roomId = d["roomId"].orEmpty()
        val path = if (roomId.matches(ID_SHAPE)) "/thread/$roomId" else "/"
        val colour = ProximaRinging.coupleColour(d["colour"]) ?: appColour(context)
        draw(context, tag, title, line, pills, opener(context, scheme, path, tag), colour, alert = true)
    }

    /** The action was carried out: the line says so, and the pills go. */
    fun settled(context: Context, tag: String, line: String, scheme: String) =
        redraw(context, tag, line, scheme, alert = false)

    /** The action could not be carried out; this line alerts again. */
    fun failed(context: Context, tag: String, line: String, scheme: String) =
        redraw(context, tag, line, scheme, alert = true)

    fun clear(context: Context, tag: String) {
        NotificationManagerCompat.from(context).cancel(tag, ID)
    }

    private fun redraw(context: Context, tag: String, line: String, scheme: String, alert: Boolean) {
        // The title, tap and colour of the notification still showing are kept.
        val shown = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.firstOrNull { it.id == ID && it.tag == tag }?.notification
        val title = shown?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "Proxima"
        val open = shown?.contentIntent ?: opener(context, scheme, "/", tag)
        val colour = shown?.color?.takeIf { it != Notification.COLOR_DEFAULT } ?: appColour(context)
        draw(context, tag, title, line, emptyList(), open, colour, alert)
    }

    /** Up to three known quick actions from the push's pills, each with its label and broadcast. */
    private fun pills(context: Context, d: Map<String, String>, tag: String): List<Pair<String, PendingIntent>> {
        val listed = try {
            JSONArray(d["pills"] ?: "[]")
        } catch (e: Exception) {
            Log.w("Proxima", "push: unreadable pills", e)
            JSONArray()
        }
        val out = ArrayList<Pair<String, PendingIntent>>()
        for (i in 0 until listed.length()) {
            if (out.size == PILLS.size) break
            val pill = listed.optJSONObject(i) ?: continue
            val op = pill.optString("op")
            val answer = pill.optString("answer")
            val label = when (op) {
                "same" -> "Thinking of you"
                "onmyway" -> "On my way"
                "answer" -> answer.takeIf { it.isNotBlank() } ?: continue
                else -> continue
            }
            val intent = Intent(context, ProximaPushReceiver::class.java)
                .putExtra("op", op)
                .putExtra("tag", tag)
            if (op == "answer") intent.putExtra("answer", answer)
            for (k in CARRIED) d[k]?.let { intent.putExtra(k, it) }
            // Each pill of each tag has its own request code, so one pill's extras never replace
            // another's.
            out.add(label to PendingIntent.getBroadcast(context, code(tag) + 1 + out.size, intent, immutable()))
        }
        return out
    }

    private fun opener(context: Context, scheme: String, path: String, tag: String): PendingIntent {
        val uri = Uri.Builder().scheme(scheme).authority("").path(path).build()
        val open = Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(context, code(tag), open, immutable())
    }

    private fun appColour(context: Context): Int? =
        context.resources.getIdentifier("notification_icon_color", "color", context.packageName)
            .takeIf { it != 0 }
            ?.let { context.getColor(it) }

    private fun draw(
        context: Context,
        tag: String,
        title: String,
        line: String,
        pills: List<Pair<String, PendingIntent>>,
        open: PendingIntent,
        colour: Int?,
        alert: Boolean,
    ) {
        ProximaRinging.messageChannel(context)
        val small = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
            .takeIf { it != 0 } ?: context.applicationInfo.icon

        val collapsed = RemoteViews(context.packageName, R.layout.proxima_push)
        val big = RemoteViews(context.packageName, R.layout.proxima_push_big)
        for (views in listOf(collapsed, big)) {
            views.setImageViewResource(R.id.proxima_push_icon, small)
            views.setTextViewText(R.id.proxima_push_title, title)
            views.setTextViewText(R.id.proxima_push_line, line)
        }
        big.setViewVisibility(R.id.proxima_push_pills, if (pills.isEmpty()) View.GONE else View.VISIBLE)
        PILLS.forEachIndexed { i, (pill, background, text) ->
            val action = pills.getOrNull(i)
            big.setViewVisibility(pill, if (action == null) View.GONE else View.VISIBLE)
            if (action == null) return@forEachIndexed
            // The first pill is the suggested answer; the others are quiet.
            big.setImageViewResource(background, if (i == 0) R.drawable.proxima_pill else R.drawable.proxima_pill_quiet)
            big.setTextViewText(text, action.first)
            big.setOnClickPendingIntent(pill, action.second)
        }

        val builder = NotificationCompat.Builder(context, ProximaRinging.MESSAGE_CHANNEL)
            .setSmallIcon(small)
            .setContentTitle(title)
            .setContentText(line)
            .setCustomContentView(collapsed)
            .setCustomBigContentView(big)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setContentIntent(open)
        colour?.let(builder::setColor)

        try {
            NotificationManagerCompat.from(context).notify(tag, ID, builder.build())
        } catch (e: SecurityException) {
            Log.w("Proxima", "push: notifications are not allowed", e)
        }
    }

    private fun immutable(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
