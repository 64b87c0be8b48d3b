/*
 * handles checks whether a push's data map belongs here, post merges the message into per-room
 * state in shared preferences, and draw rebuilds the whole notification from that state alone.
 * Each room's state is stored under the room id, plus keys with the suffixes #n, #chat, #message,
 * #colour and #hidden, and clear removes all of them together. Notification actions are broadcasts
 * to ProximaChatReceiver, told apart by the OP extra, and that receiver calls back into replied or
 * clear. Because draw only reads preferences, post and replied must write their state before
 * calling it.
 */
package com.dorvidor.app.ringing

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import com.dorvidor.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Chat message notifications drawn from data pushes.
 *
 * Each room gets one messaging-style notification holding its recent lines, kept in shared
 * preferences, with reply, mark-as-read and mute actions.
 */
object ProximaChat {

  /** Lines kept per room, counting the newest one. */
  private const val KEEP = 8

  /** Room and message ids: 36 hex digits and dashes. */
  private val ID_SHAPE = Regex("^[0-9a-fA-F-]{36}$")

  /**
   * RemoteInput stores the typed reply under this key, and typed reads it back with the same key.
   */
  private const val REPLY_KEY = "proxima.reply"

  /** Extra naming the action sent to [ProximaChatReceiver]. */
  const val OP = "op"

  /**
   * Preferences file holding every room's thread and metadata.
   */
  private const val PREFS = "proxima.chatPush"

  /** One notification id per room. */
  private fun id(roomId: String): Int = 0x50000 + (roomId.hashCode() and 0xFFFF)

  /**
   * id keeps only the hash's low 16 bits, so it lies between 0x50000 and 0x5FFFF. Two rooms that
   * share those bits still stay apart, because notify, cancel and isShowing also match on this
   * tag.
   */
  private fun tag(roomId: String): String = "room-$roomId"

  /** Is this push ours to render, rather than the system's to display? */
  fun handles(d: Map<String, String>): Boolean =
    d["style"] == "1" &&
      d["kind"] == "message" &&
      d["roomId"]?.matches(ID_SHAPE) == true &&
      !d["line"].isNullOrBlank()

  /**
   * post uses this to decide whether the stored thread and unread count continue or start over. A
   * notification the user swiped away therefore begins a fresh thread.
   */
  private fun isShowing(context: Context, roomId: String): Boolean =
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .activeNotifications.any { it.id == id(roomId) && it.tag == tag(roomId) }

  // Whether the couples lock is set for this room.
  private fun locked(context: Context, roomId: String): Boolean =
    context
      .getSharedPreferences(ProximaMessagingService.LOCK_PREFS, Context.MODE_PRIVATE)
      .getString(ProximaMessagingService.LOCK_ROOM, null)
      ?.let { it.isNotEmpty() && it == roomId } == true

  /**
   * Adds an arriving message to the room's stored thread and redraws its notification.
   *
   * While the room is locked, the sender, text, chat title and sender key are replaced.
   * The thread only continues while the room's notification is still showing.
   */
  fun post(context: Context, d: Map<String, String>, scheme: String) {
    val roomId = d["roomId"] ?: return
    val hidden = locked(context, roomId)

    // When hidden, every field that could identify the sender is replaced; the empty sender key
    // later makes draw key the person by name.
    val who = if (hidden) "Proxima" else d["who"]?.takeIf { it.isNotBlank() } ?: "Proxima"
    // A missing line ends the call only when the room isn't locked, since the locked placeholder
    // doesn't need it.
    val line = if (hidden) "New message in your couples room" else d["line"] ?: return
    val chat = if (hidden) "" else d["chat"] ?: ""
    val colour = d["colour"] ?: ""
    val senderKey = if (hidden) "" else d["sender"] ?: ""

    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The stored lines are reused only while the room's notification is still on screen; otherwise
    // the old thread is dropped.
    val stored =
      if (isShowing(context, roomId)) JSONArray(prefs.getString(roomId, null) ?: "[]")
      else JSONArray()

    // Keep the last few stored lines, then add the new one.
    val lines = JSONArray()
    // Keeps at most KEEP - 1 stored lines so that, with the new one, the total is KEEP. For
    // example, with 10 stored, from is 3, indices 3 to 9 (7 lines) are copied, and the new line
    // makes 8.
    val from = maxOf(0, stored.length() - (KEEP - 1))
    for (i in from until stored.length()) lines.put(stored.getJSONObject(i))
    lines.put(
      JSONObject()
        .put("who", who)
        .put("key", senderKey)
        .put("line", line)
        .put("at", System.currentTimeMillis()),
    )

    // The count grows only while the notification is showing; otherwise it restarts at 1.
    val unread = if (isShowing(context, roomId)) prefs.getInt("$roomId#n", 0) + 1 else 1

    // apply updates the in-memory preferences at once, so draw below already reads these values.
    prefs.edit()
      .putString(roomId, lines.toString())
      .putInt("$roomId#n", unread)
      .putString("$roomId#chat", chat)
      .putString("$roomId#message", d["messageId"] ?: "")
      .putString("$roomId#colour", colour)
      .putBoolean("$roomId#hidden", hidden)
      .apply()

    draw(context, roomId, scheme, alert = true)
  }

  /**
   * Adds the user's own reply to the room's thread and redraws the notification without
   * alerting again.
   */
  fun replied(context: Context, roomId: String, text: String, scheme: String) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val lines = JSONArray(prefs.getString(roomId, null) ?: "[]")
    // The key "me" makes draw show this line as the user's own. The thread isn't trimmed to KEEP
    // here; the next post trims it.
    lines.put(
      JSONObject()
        .put("who", "")
        .put("key", "me")
        .put("line", text)
        .put("at", System.currentTimeMillis()),
    )
    prefs.edit().putString(roomId, lines.toString()).apply()
    // The unread count is left as it was.
    draw(context, roomId, scheme, alert = false)
  }

  /**
   * Cancels the room's notification and forgets everything stored for it.
   */
  fun clear(context: Context, roomId: String) {
    // Cancels by the same tag and id that draw posts with.
    NotificationManagerCompat.from(context).cancel(tag(roomId), id(roomId))
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(roomId)
      .remove("$roomId#n")
      .remove("$roomId#chat")
      .remove("$roomId#message")
      .remove("$roomId#colour")
      .remove("$roomId#hidden")
      .apply()
  }

  /** Clears a room on request from the app, if the id has the expected shape. */
  fun clearFromApp(context: Context, roomId: String) {
    // The id becomes preference keys and a notification tag, so anything not shaped like a room id
    // is ignored.
    if (roomId.matches(ID_SHAPE)) clear(context, roomId)
  }

  private fun draw(context: Context, roomId: String, scheme: String, alert: Boolean) {
    ProximaRinging.messageChannel(context)
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val lines = JSONArray(prefs.getString(roomId, null) ?: "[]")
    // An empty or missing thread posts nothing, for example after clear has removed the room.
    if (lines.length() == 0) return

    val chat = prefs.getString("$roomId#chat", "") ?: ""
    val messageId = prefs.getString("$roomId#message", "") ?: ""
    // Set when the message arrived while the couples lock was on; hides the reply action.
    val hidden = prefs.getBoolean("$roomId#hidden", false)
    // When no count is stored, the number shown falls back to the thread's length.
    val count = prefs.getInt("$roomId#n", lines.length())

    val me = Person.Builder().setName("You").setKey("me").build()
    val style = NotificationCompat.MessagingStyle(me)
    // Hidden rooms store an empty chat name, so they show as one-to-one conversations without a
    // title.
    if (chat.isNotEmpty()) {
      style.setConversationTitle(chat)
      style.setGroupConversation(true)
    }

    // Holds one Person, with one generated icon, per sender per draw. It is keyed by key and name
    // together, so a sender shown under two names gets two entries.
    val people = HashMap<String, Person>()
    // Name of the latest sender other than the user; the title when there is no chat name.
    var lastWho = "Proxima"
    for (i in 0 until lines.length()) {
      val m = lines.getJSONObject(i)
      val key = m.optString("key")
      val line = m.optString("line")
      // A line with no stored time is shown as sent now.
      val at = m.optLong("at", System.currentTimeMillis())
      if (key == "me") {
        // A null person makes MessagingStyle show the message as sent by the user passed to its
        // constructor.
        style.addMessage(NotificationCompat.MessagingStyle.Message(line, at, null as Person?))
        continue
      }
      val who = m.optString("who").ifBlank { "Proxima" }
      lastWho = who
      val person =
        people.getOrPut("$key|$who") {
          // With a blank sender key, as for hidden messages, the person is keyed by name instead.
          Person.Builder()
            .setName(who)
            .setKey(key.ifBlank { who })
            .setIcon(
              IconCompat.createWithBitmap(ProximaRinging.initial(context, who)),
            )
            .build()
        }
      style.addMessage(NotificationCompat.MessagingStyle.Message(line, at, person))
    }

    // getIdentifier returns 0 when no drawable named notification_icon exists; the app's own icon
    // is then used.
    val smallIcon =
      context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        .takeIf { it != 0 } ?: context.applicationInfo.icon

    // Tapping the notification opens the room's thread in the app.
    val uri = Uri.Builder().scheme(scheme).authority("").path("/thread/$roomId").build()
    val open = Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
    // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP lets an
    // instance already on top receive the intent in onNewIntent.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Used as the content intent's request code, so each room's open intent is a separate
    // PendingIntent.
    val notificationId = id(roomId)

    // The title is the chat name, else the latest other sender; the text is the last stored line,
    // which may be the user's own reply.
    val builder = NotificationCompat.Builder(context, ProximaRinging.MESSAGE_CHANNEL)
      .setSmallIcon(smallIcon)
      .setStyle(style)
      .setContentTitle(chat.ifEmpty { lastWho })
      .setContentText(lines.getJSONObject(lines.length() - 1).optString("line"))
      .setNumber(count)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      // Redraws that only add the user's own reply don't alert again.
      .setOnlyAlertOnce(!alert)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
      .setContentIntent(
        PendingIntent.getActivity(context, notificationId, open, immutable()),
      )

    // The room's colour if it has one, otherwise the app's notification colour if defined.
    ProximaRinging.coupleColour(prefs.getString("$roomId#colour", null))?.let(builder::setColor)
      ?: context.resources.getIdentifier("notification_icon_color", "color", context.packageName)
        .takeIf { it != 0 }
        ?.let { context.getColor(it) }
        ?.let(builder::setColor)

    // Reply and mark-as-read need a valid message id; reply is also left out while the
    // room was locked. Mute is always offered.
    val tappable = messageId.matches(ID_SHAPE)
    if (tappable && !hidden) {
      val typed = RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build()
      // The request codes notificationId + 1, + 2 and + 3, and each broadcast's op and room in its
      // data, keep the broadcasts apart. Extras aren't part of PendingIntent identity, so a shared
      // identity would let FLAG_UPDATE_CURRENT overwrite one action's extras with another's.
      builder.addAction(
        NotificationCompat.Action.Builder(
          0,
          "Reply",
          action(context, "reply", roomId, messageId, notificationId + 1, mutable = true),
        )
          .addRemoteInput(typed)
          .setAllowGeneratedReplies(false)
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setShowsUserInterface(false)
          .build(),
      )
    }
    if (tappable) {
      builder.addAction(
        NotificationCompat.Action.Builder(
          0,
          "Mark as read",
          action(context, "read", roomId, messageId, notificationId + 2, mutable = false),
        )
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
          .setShowsUserInterface(false)
          .build(),
      )
    }

    builder.addAction(
      NotificationCompat.Action.Builder(
        0,
        "Mute",
        action(context, "mute", roomId, messageId, notificationId + 3, mutable = false),
      )
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MUTE)
        .setShowsUserInterface(false)
        .build(),
    )

    try {
      // If posting is refused with a SecurityException, the notification is dropped and only a
      // warning is logged.
      NotificationManagerCompat.from(context).notify(tag(roomId), notificationId, builder.build())
    } catch (error: SecurityException) {
      Log.w("Proxima", "chat push: notifications are not allowed", error)
    }
  }

  /**
   * Broadcast to [ProximaChatReceiver] for a notification action. The reply action has to be
   * mutable so the typed text can be added to it.
   */
  private fun action(
    context: Context,
    op: String,
    roomId: String,
    messageId: String,
    request: Int,
    mutable: Boolean,
  ): PendingIntent {
    val intent = Intent(context, ProximaChatReceiver::class.java)
    intent.putExtra(OP, op)
    intent.putExtra("roomId", roomId)
    intent.putExtra("messageId", messageId)
    // Room ids can share a notification id, so the data tells each room's and op's intent apart.
    intent.data = Uri.fromParts("proxima", "$op/$roomId", null)
    // Android 12 and above require an explicit mutability flag, and RemoteInput can only add the
    // typed text to a mutable intent. Below 12, a value of 0 leaves the intent mutable.
    val flags =
      when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
        !mutable -> PendingIntent.FLAG_IMMUTABLE
        else -> 0
      }
    // FLAG_UPDATE_CURRENT refreshes the extras, such as messageId, on each redraw of an existing
    // action.
    return PendingIntent.getBroadcast(
      context,
      request,
      intent,
      flags or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  /** The text typed into the reply action, trimmed, or null if there is none. */
  fun typed(intent: Intent): String? =
    RemoteInput.getResultsFromIntent(intent)
      ?.getCharSequence(REPLY_KEY)
      ?.toString()
      ?.trim()
      ?.takeIf { it.isNotEmpty() }

  /**
   * Used for the content intent, which RemoteInput doesn't need to change.
   */
  private fun immutable(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
