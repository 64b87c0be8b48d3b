/*
 * Checks ProximaPush end to end. A data push goes through the app's FCM service, the
 * notification's expanded view is inflated and a pill clicked, and then the redrawn notification
 * and the started headless task are read back. It also drives the CallWindow hand-offs that show a
 * failure and clear a push, and the chat and call notification actions that start their own tasks.
 */
package com.dorvidor.app.ringing

import android.app.Notification
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvidor.app.R
import com.dorvidor.app.app
import com.dorvidor.app.expoHost
import com.dorvidor.app.push
import com.dorvidor.app.settle
import com.dorvidor.app.shown
import com.dorvidor.app.startedService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drawn pushes with quick-action pills, their receiver and task, and the app's hand-offs. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
  /** The app is in the background, whatever activity an earlier test left resumed. */
  @Before fun background() {
    ProximaRinging.resumed = false
  }

  /**
   * Inflates the notification's big RemoteViews into a throwaway parent, so pill views can be
   * found and clicked as in the shade.
   */
  private fun expanded(tag: String): View =
    shown(tag)!!.bigContentView.apply(app(), FrameLayout(app()))

  private fun text(view: View, id: Int) = (view.findViewById<View>(id) as TextView).text.toString()

  private fun visibility(view: View, id: Int) = view.findViewById<View>(id)!!.visibility

  @Test
  fun aPillSettlesTheLineAndStartsThePushTask() {
    // Of the four pills, "bogus" has an unknown op and the last answer has no text, so
    // ProximaPush.pills skips both: pill1 is "same", pill2 is "Yes" and pill3 is hidden.
    push("style" to "1", "kind" to "flare", "tag" to "f1", "title" to "Ana", "line" to "Ana is near",
      "roomId" to "r1", "flareId" to "x9", "sender" to "ana",
      "pills" to """[{"op":"same"},{"op":"bogus"},{"op":"answer","answer":"Yes"},{"op":"answer"}]""")

    var big = expanded("f1")
    assertEquals("Ana is near", text(big, R.id.proxima_push_line))
    assertEquals("Thinking of you", text(big, R.id.proxima_push_pill1_text))
    assertEquals("Yes", text(big, R.id.proxima_push_pill2_text))
    assertEquals(View.GONE, visibility(big, R.id.proxima_push_pill3))

    // Clicking pill2 sends its broadcast to ProximaPushReceiver with op answer, tag f1, answer Yes
    // and the push's roomId, flareId and sender.
    big.findViewById<View>(R.id.proxima_push_pill2)!!.performClick()
    settle { true }
    // The notification has been drawn again, so its views are inflated again; the old view would
    // still show the first line.
    big = expanded("f1")
    assertEquals("Answered: Yes", text(big, R.id.proxima_push_line))
    // redraw keeps the title of the notification still showing, so Ana stays although the new line
    // came without a title.
    assertEquals("Ana", shown("f1")!!.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals(View.GONE, visibility(big, R.id.proxima_push_pills))
    // The service started last must be ProximaPushTask, carrying the pill's extras unchanged.
    val task = startedService()!!
    assertEquals(ProximaPushTask::class.java.name, task.component!!.className)
    assertEquals("answer|f1|Yes|r1|x9|ana", listOf("op", "tag", "answer", "roomId", "flareId", "sender")
      .joinToString("|") { task.getStringExtra(it)!! })
  }

  @Test
  fun theAppsHandOffsShowTheFailureAndClearThePush() {
    push("style" to "1", "kind" to "flare", "tag" to "f2", "line" to "Ana is near")
    val host = expoHost().appContext
    // Hand-offs finish on a worker thread, so settle polls until the new text shows.
    host.call("CallWindow", "pushOp", "push-failed", mapOf("tag" to "f2", "line" to "That didn't send"))
    settle { shown("f2")!!.extras.getCharSequence(Notification.EXTRA_TEXT) == "That didn't send" }
    host.call("CallWindow", "pushOp", "push-clear", mapOf("tag" to "f2"))
    settle { shown("f2") == null }
  }

  @Test
  fun chatAndCallActionsStartTheirTasks() {
    val room = "0a1b2c3d-0000-4000-8000-00000000000a"
    val message = "0a1b2c3d-0000-4000-8000-00000000000b"
    // A message push is not drawn by ProximaPush; its notification is tagged room- followed by the
    // room id.
    push("style" to "1", "kind" to "message", "roomId" to room, "messageId" to message, "who" to "Ana",
      "line" to "hi")
    // Mark as read cancels the room's notification and starts ProximaChatTask with op read and the
    // room and message ids.
    shown("room-$room")!!.actions.single { it.title == "Mark as read" }.actionIntent.send()
    settle { true }
    assertNull(shown("room-$room"))
    val chat = startedService()!!
    assertEquals(ProximaChatTask::class.java.name, chat.component!!.className)
    assertEquals("read|$room|$message", listOf("op", "roomId", "messageId").joinToString("|") { chat.getStringExtra(it)!! })

    // "0a" and "1B" hash alike, so both rooms get one notification id; each action keeps its room.
    val twin = "1B" + room.drop(2)
    for (id in listOf(room, twin)) push("style" to "1", "kind" to "message", "roomId" to id, "messageId" to message, "line" to "hi")
    shown("room-$room")!!.actions.single { it.title == "Mute" }.actionIntent.send()
    settle { true }
    val mute = startedService()!!
    // Had the twin's intent replaced the first room's, roomId here would begin with 1B.
    assertEquals("mute|$room", listOf("op", "roomId").joinToString("|") { mute.getStringExtra(it)!! })
    assertNull(shown("room-$room"))

    // Without style "1" a call push is left to the ringing code, not ProximaPush.
    push("kind" to "call", "ringId" to "c1", "sender" to "ana", "who" to "Ana")
    val ring = shown(ProximaRinging.TAG)!!
    // The decline action is found by the receiver its intent targets, not by its title.
    ring.actions.single { shadowOf(it.actionIntent).savedIntent.component?.className == ProximaDeclineReceiver::class.java.name }
      .actionIntent.send()
    settle { true }
    assertNull(shown(ProximaRinging.TAG))
    val decline = startedService()!!
    assertEquals(ProximaDeclineTask::class.java.name, decline.component!!.className)
    // The push's sender reaches the task as from, and who is passed on.
    assertEquals("c1|ana|Ana", listOf("ringId", "from", "who").joinToString("|") { decline.getStringExtra(it)!! })
  }
}
