/*
 * Checks the ringing path: a call push posts a full-screen, insistent ring on calls_v2 and hands
 * the call to Telecom, a cancel turns it into a missed card or just stops it, and a late ring for
 * a cancelled id stays silent. It also checks masking of the locked couples room for both drawn
 * pushes and notification-payload pushes, the CallWindow ring hand-offs, and the answer link's
 * nonce and activity.
 */
package com.dorvidor.app.ringing

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.dorvidor.app.MainActivity
import com.dorvidor.app.PermittingTelecom
import com.dorvidor.app.app
import com.dorvidor.app.expoHost
import com.dorvidor.app.push
import com.dorvidor.app.settle
import com.dorvidor.app.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Call pushes, the locked room, the app's ring hand-offs and the answer link. */
@RunWith(RobolectricTestRunner::class)
class RingTest {
  private val host get() = expoHost().appContext
  private val missed = "proxima-call-missed-"

  @Before fun background() {
    ProximaRinging.resumed = false
  }

  private fun ringPush(ringId: String) = push("kind" to "call", "ringId" to ringId, "sender" to "ana", "who" to "Ana")

  private fun handOff(op: String, ringId: String) =
    host.call("CallWindow", "ringOp", op, mapOf("ringId" to ringId, "from" to "ana"))

  private fun answerIntent(): Intent =
    shadowOf(shown(ProximaRinging.TAG)!!.actions.single { it.title.toString() != "Decline" }.actionIntent).savedIntent

  /**
   * PermittingTelecom lets the self-managed account accept the incoming call, so lastIncomingCall
   * is set below.
   */
  @Test @Config(shadows = [PermittingTelecom::class])
  fun aCallPushRingsFullScreenAndItsCancelLeavesTheMissedCard() {
    ringPush("c1")
    val ring = shown(ProximaRinging.TAG)!!
    assertEquals("calls_v2", ring.channelId)
    assertNotNull(ring.fullScreenIntent)
    // Masking isolates the insistent bit, which makes the ring's sound repeat until it is handled.
    assertEquals(Notification.FLAG_INSISTENT, ring.flags and Notification.FLAG_INSISTENT)
    assertEquals("Ana is calling you", ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertNotNull(PermittingTelecom.get().lastIncomingCall)

    // A cancel without why leaves a missed card titled with the caller's who from the ring.
    push("kind" to "call-cancel", "ringId" to "c1", "sender" to "ana")
    assertNull(shown(ProximaRinging.TAG))
    assertEquals("Missed call from Ana", shown(missed)!!.extras.getCharSequence(Notification.EXTRA_TITLE))

    // A cancelled ring that arrives late does not ring again.
    ringPush("c1")
    assertNull(shown(ProximaRinging.TAG))
  }

  @Test
  fun aCallAnsweredElsewhereStopsWithoutAMissedCard() {
    ringPush("c2")
    // With why answered, the ring stops and no missed card is left, unlike the plain cancel above.
    push("kind" to "call-cancel", "ringId" to "c2", "sender" to "ana", "why" to "answered")
    assertNull(shown(ProximaRinging.TAG))
    assertNull(shown(missed))
  }

  @Test
  fun theLockedRoomIsMaskedAndOtherRoomsAreNot() {
    // Locks r1, so only pushes whose roomId equals r1 are masked.
    host.call("CouplesLock", "setLockedRoom", "r1")
    // Push a is for r1, so its title and line are replaced and its pill dropped; push b for r2
    // keeps its own wording.
    push("style" to "1", "kind" to "flare", "tag" to "a", "title" to "Ana", "line" to "Ana is near", "roomId" to "r1",
      "pills" to """[{"op":"same"}]""")
    push("style" to "1", "kind" to "flare", "tag" to "b", "title" to "Ana", "line" to "Ana is near", "roomId" to "r2")
    val masked = shown("a")!!.extras
    assertEquals("Proxima", masked.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("New message in your couples room", masked.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals("Ana is near", shown("b")!!.extras.getCharSequence(Notification.EXTRA_TEXT))

    // A push with a notification payload is reworded before the library draws it.
    val service = Robolectric.buildService(ProximaMessagingService::class.java).create().get()
    // The gcm.n extras are rewritten on this same intent by handleIntent, which is why the intent
    // itself is read back afterwards.
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("roomId", "r1")
      .putExtra("gcm.n.title", "Ana").putExtra("gcm.n.body", "Ana is near").putExtra("gcm.n.image", "https://x/y.jpg")
    service.handleIntent(intent)
    assertEquals("New message in your couples room", intent.getStringExtra("gcm.n.body"))
    // The image is dropped too, so a locked push shows no picture.
    assertFalse(intent.hasExtra("gcm.n.image"))
  }

  @Test
  fun theAppsRingHandOffsSettleTheRing() {
    ringPush("d1")
    // done settles ring d1; ringOver then reports true for it and false for an id that never rang.
    handOff("done", "d1")
    settle { shown(ProximaRinging.TAG) == null }
    assertEquals(true, host.call("CallWindow", "ringOver", "d1"))
    assertEquals(false, host.call("CallWindow", "ringOver", "d2"))

    // Taken by the app, then reported missed by it: the card comes from the app's report.
    ringPush("t1")
    // taken removes the ring without a card, so the app's later missed report is what makes one.
    handOff("taken", "t1")
    settle { shown(ProximaRinging.TAG) == null }
    assertNull(shown(missed))
    handOff("missed", "t1")
    settle { shown(missed) != null }

    // A missed report while the ring still sounds here leaves it to time out; the hand-offs run in
    // order, so the chat's clearing shows that the report was carried out.
    (app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    val room = "0a1b2c3d-0000-4000-8000-00000000000a"
    push("style" to "1", "kind" to "message", "roomId" to room, "messageId" to room, "who" to "Ana", "line" to "hi")
    // cancelAll above cleared t1's card, so the missed checks below see only the outcome for m1.
    ringPush("m1")
    handOff("missed", "m1")
    host.call("CallWindow", "clearChat", room)
    settle { shown("room-$room") == null }
    assertNotNull(shown(ProximaRinging.TAG))
    assertNull(shown(missed))
    // Firing the ring's delete intent ends it here, and only then does the missed card appear.
    shown(ProximaRinging.TAG)!!.deleteIntent.send()
    settle { shown(missed) != null }
  }

  @Test
  fun theAnswerLinkHandsTheCallToTheApp() {
    ringPush("a1")
    val answer = answerIntent()
    // The answer action's data carries a nonce query parameter; ringNonceOk accepts that value and
    // rejects any other.
    assertEquals(true, host.call("CallWindow", "ringNonceOk", answer.data!!.getQueryParameter("nonce")))
    assertEquals(false, host.call("CallWindow", "ringNonceOk", "forged"))

    // Starting MainActivity with the answer intent clears the ring and lets the activity show over
    // the lock screen and turn the screen on.
    val activity = Robolectric.buildActivity(MainActivity::class.java, answer).setup().get()
    assertNull(shown(ProximaRinging.TAG))
    assertTrue(shadowOf(activity).showWhenLocked)
    assertTrue(shadowOf(activity).turnScreenOn)
    // The app owns the ring now: its timeout leaves no card.
    ProximaRinging.timedOut(app(), mapOf("ringId" to "a1", "from" to "ana"), "proxima")
    assertNull(shown(missed))
  }
}
