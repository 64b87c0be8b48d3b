/*
 * Calls the CallWindow module through the Expo host as the app's JavaScript would, and checks what
 * each call does on Android: picture-in-picture actions, the call service's notification, the
 * Telecom connection, ring notifications, window state, a headless task, audio devices and network
 * callbacks. A listener installed before each test collects the events the module emits.
 */
package expo.modules.callwindow

import android.app.Notification
import android.content.Context
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.view.ViewGroup
import android.widget.Chronometer
import com.facebook.react.jstasks.HeadlessJsTaskContext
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** The CallWindow module as the app's JavaScript calls it: window, call service, Telecom, rings. */
@RunWith(RobolectricTestRunner::class)
class CallWindowTest {
  private val host get() = expoHost().appContext
  /**
   * Each emitted event's name and body, in order; JUnit makes a new test instance per test, so the
   * list starts empty each time.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  @Before fun listen() {
    // resumed lives on the ProximaRinging object, not on this instance, so without this reset it
    // would carry over between tests.
    ProximaRinging.resumed = false
    host.eventListener = { _, name, body -> events.add(name to body) }
  }

  @Test
  fun aWindowButtonReachesOnAction() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host.call("CallWindow", "setWindow", true, true, 3, 4)
    val actions = CallWindow.params(app())!!.actions
    assertEquals(listOf("Turn camera off", "Hang up"), actions.map { it.title })
    // Fires the hang-up button's pending intent, as a tap on it would.
    actions[1].actionIntent.send()
    settle { true }
    assertEquals("onAction" to mapOf("id" to "hangup"), events.last())
  }

  @Test
  fun startCallRunsTheOngoingCallServiceAndStopCallEndsIt() {
    // 1000.0 arrives as a JavaScript number; the notification's when field reads it back as 1000L.
    host.call("CallWindow", "startCall", "Ana", "On a call", 1000.0, "#112233")
    val started = startedService()!!
    assertEquals(CallService::class.java.name, started.component!!.className)
    // Robolectric does not run started services by itself, so the test builds this one with the
    // intent and runs one start command.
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
    // Accepting the recorded incoming call has the connection service create the connection, which
    // is cast here to ProximaConnection.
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
    // The cancel swaps the ringing notification for a missed-call one.
    settle { shown("proxima-call-missed-") != null }
    assertNull(shown(ProximaRinging.TAG))
  }

  @Test
  fun theWindowClockScreenAndKeepAwake() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    activity.onWindowFocusChanged(true)
    assertEquals(true, host.call("CallWindow", "isOnScreen"))
    assertEquals(false, host.call("CallWindow", "isInPictureInPicture"))

    activity.enterPictureInPictureMode(CallWindow.params(activity)!!)
    // The test delivers the mode change itself, right after entering picture-in-picture.
    activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
    assertEquals(true, host.call("CallWindow", "isInPictureInPicture"))
    assertEquals("onPictureInPictureChange" to mapOf("inPictureInPicture" to true), events.last())
    host.call("CallWindow", "setWindowClock", 0.0, "Ended", "#ff0000", "nonsense")
    val clock = (activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) }) as Chronometer
    assertEquals("Ended", clock.text.toString())
    // #ff0000 parses to 0xFFFF0000, which is Color.RED with full alpha.
    assertEquals(Color.RED, clock.currentTextColor)

    // The activity is still resumed, so the stub's startTask throws unless this task is allowed in
    // the foreground.
    host.call("CallWindow", "keepJsAwake", true)
    // The repeated true starts nothing more: started holds a single task.
    host.call("CallWindow", "keepJsAwake", true)
    val tasks = HeadlessJsTaskContext.getInstance(expoHost().currentReactContext)
    assertEquals(listOf("ProximaCallAwake"), tasks.started.map { it.taskKey })
    host.call("CallWindow", "keepJsAwake", false)
    // The stub counts task ids from 1 per React context, so 1 is the task started above when it is
    // that context's first.
    assertFalse(tasks.isTaskRunning(1))

    controller.pause()
    assertEquals(false, host.call("CallWindow", "isOnScreen"))
    // Pausing turns isOnScreen false and emits onScreenChange.
    assertEquals("onScreenChange" to mapOf("onScreen" to false), events.last())
  }

  @Test
  fun theDeviceReportsAndNetworkEvents() {
    assertEquals(1, host.call("CallWindow", "pushDrawing"))
    // Null while there is no Bluetooth output device.
    assertNull(host.call("CallWindow", "bluetoothAudio"))
    val audio = shadowOf(app().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
    audio.setOutputDevices(listOf(headset))
    assertEquals(headset.productName.toString(), host.call("CallWindow", "bluetoothAudio"))
    // Faked as Tiramisu for canFullScreen and reset in finally, so a failed assertion cannot leave
    // it set for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
    try {
      assertEquals(true, host.call("CallWindow", "canFullScreen"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    // single() also checks that exactly one network callback was registered.
    val network = shadowOf(app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
      .networkCallbacks.single()
    val (a, b) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
    // With overlapping networks, only the first to come up gives available and only the last to go
    // gives lost: four callbacks, two events.
    network.onAvailable(a)
    network.onAvailable(b)
    network.onLost(a)
    network.onLost(b)
    assertEquals(listOf(mapOf("network" to "available"), mapOf("network" to "lost")),
      events.filter { it.first == "onNetworkChange" }.map { it.second })
  }
}
