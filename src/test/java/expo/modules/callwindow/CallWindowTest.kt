package expo.modules.callwindow

import android.app.Notification
import android.telecom.Connection
import android.telecom.DisconnectCause
import com.dorvidor.app.MainActivity
import com.dorvidor.app.PermittingTelecom
import com.dorvidor.app.app
import com.dorvidor.app.expoHost
import com.dorvidor.app.ringing.ProximaRinging
import com.dorvidor.app.settle
import com.dorvidor.app.shown
import com.dorvidor.app.startedService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The CallWindow module as the app's JavaScript calls it: window, call service, Telecom, rings. */
@RunWith(RobolectricTestRunner::class)
class CallWindowTest {
  private val host get() = expoHost().appContext
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  @Before fun listen() {
    ProximaRinging.resumed = false
    host.eventListener = { _, name, body -> events.add(name to body) }
  }

  @Test
  fun aWindowButtonReachesOnAction() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host.call("CallWindow", "setWindow", true, true, 3, 4)
    val actions = CallWindow.params(app())!!.actions
    assertEquals(listOf("Turn camera off", "Hang up"), actions.map { it.title })
    actions[1].actionIntent.send()
    settle { true }
    assertEquals("onAction" to mapOf("id" to "hangup"), events.last())
  }

  @Test
  fun startCallRunsTheOngoingCallServiceAndStopCallEndsIt() {
    host.call("CallWindow", "startCall", "Ana", "On a call", 1000.0, "#112233")
    val started = startedService()!!
    assertEquals(CallService::class.java.name, started.component!!.className)
    val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
    val ongoing = shadowOf(service).lastForegroundNotification
    assertEquals("Ana", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals(1000L, ongoing.`when`)

    host.call("CallWindow", "stopCall")
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test @Config(shadows = [PermittingTelecom::class])
  fun telecomRingThenEndGoesThroughTheConnectionService() {
    val telecom = PermittingTelecom.get()
    host.call("CallWindow", "telecomRing", "Ana", "k1")
    val connection = telecom.allowIncomingCall(telecom.lastIncomingCall) as ProximaConnection
    assertEquals("k1", connection.key)
    assertEquals("Ana", connection.callerDisplayName)
    assertEquals(Connection.STATE_RINGING, connection.state)

    host.call("CallWindow", "telecomEnd")
    assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
  }

  @Test
  fun ringAndCancelRingHandOffPostAndClearTheCall() {
    host.call("CallWindow", "ring", mapOf("kind" to "call", "ringId" to "r2", "from" to "ana", "who" to "Ana"))
    settle { shown(ProximaRinging.TAG) != null }
    host.call("CallWindow", "cancelRing", mapOf("kind" to "call-cancel", "ringId" to "r2", "from" to "ana"))
    settle { shown("proxima-call-missed-") != null }
    assertNull(shown(ProximaRinging.TAG))
  }
}
