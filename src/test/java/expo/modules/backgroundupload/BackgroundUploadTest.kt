/*
 * Runs BackgroundUpload through the Expo host against an HttpServer on a free loopback port, which
 * records each request's headers and body by path and answers 403 on /bad and 200 elsewhere.
 * WorkManager runs on a synchronous executor, and each enqueued job starts only once the test
 * driver marks its constraints met. Events sent to JavaScript are collected in order, and status
 * is polled until the expected state appears.
 */
package expo.modules.backgroundupload

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorvidor.app.app
import com.dorvidor.app.expoHost
import com.dorvidor.app.settle
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BackgroundUpload as the app calls it: UploadWorker PUTs to a test server on loopback. */
@RunWith(RobolectricTestRunner::class)
class BackgroundUploadTest {
  private val host get() = expoHost().appContext
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val received = mutableMapOf<String, Pair<Map<String, String>, ByteArray>>()
  /**
   * Port 0 takes any free port, read back through server.address when URLs are built.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val headers = exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
      received[exchange.requestURI.path] = headers to exchange.requestBody.readBytes()
      val (status, reply) = if (exchange.requestURI.path == "/bad") 403 to "denied" else 200 to "{}"
      exchange.sendResponseHeaders(status, reply.length.toLong())
      exchange.responseBody.use { it.write(reply.toByteArray()) }
    }
    start()
  }

  @Before fun setUp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    // Events are added and read under the list's lock, since uploads report from outside the test
    // thread.
    host.eventListener = { _, name, body -> synchronized(events) { events.add(name to body) } }
  }

  @After fun stop() = server.stop(0)

  private fun enqueue(id: String, path: String, file: File, runs: Boolean = true) {
    host.call("BackgroundUpload", "enqueue", mapOf("id" to id, "url" to "http://127.0.0.1:${server.address.port}$path",
      "fileUri" to "file://${file.path}", "contentType" to "image/jpeg", "apikey" to "k1"))
    if (!runs) return
    // The unique work name is proxima-upload- followed by the id; under the test driver the work
    // waits until setAllConstraintsMet is called.
    val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("proxima-upload-$id").get().single()
    WorkManagerTestInitHelper.getTestDriver(app())!!.setAllConstraintsMet(work.id)
  }

  @Suppress("UNCHECKED_CAST")
  private fun status(id: String) = host.call("BackgroundUpload", "status", id) as Map<String, Any?>

  @Test
  fun anEnqueuedFileIsPutWithProgressAndDone() {
    // A 300,000-byte file, compared byte for byte with what the server received.
    val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    enqueue("p1", "/up", photo)
    settle { status("p1")["state"] == "succeeded" }
    assertEquals(200, status("p1")["httpStatus"])

    val (headers, body) = received.getValue("/up")
    assertArrayEquals(photo.readBytes(), body)
    // Besides the given content type and apikey, the PUT carries x-upsert false and a
    // cache-control of one hour (3600 seconds).
    assertEquals(listOf("image/jpeg", "k1", "false", "max-age=3600"),
      listOf("content-type", "apikey", "x-upsert", "cache-control").map { headers[it] })
    val progress = synchronized(events) { events.filter { it.first == "onProgress" }.map { it.second!!["fraction"] } }
    assertEquals(1.0, progress.last())
    // Progress fractions must never go down and must end at 1.0.
    assertEquals(progress.sortedBy { it as Double }, progress)
    // onDone with the upload's id is the last event sent.
    assertEquals("onDone" to mapOf("id" to "p1"), synchronized(events) { events.last() })
  }

  @Test
  fun aRefusedOrMissingUploadFailsAndCancelStopsWork() {
    val photo = File.createTempFile("photo", ".jpg").apply { writeText("x") }
    enqueue("p2", "/bad", photo)
    settle { status("p2")["state"] == "failed" }
    // A refused upload fails with the server's status and reply body.
    assertEquals(403 to "denied", status("p2")["httpStatus"] to status("p2")["body"])

    // A missing file also ends as failed, reported with httpStatus -1.
    enqueue("p3", "/up", File(photo.path + ".gone"))
    settle { status("p3")["state"] == "failed" }
    assertEquals(-1, status("p3")["httpStatus"])

    // An id never enqueued reports unknown.
    assertEquals("unknown", status("p4")["state"])
    // With runs false, p4 and p5 stay enqueued, so cancel and cancelAll reach them before they
    // start.
    enqueue("p4", "/up", photo, runs = false)
    enqueue("p5", "/up", photo, runs = false)
    assertEquals("enqueued", status("p4")["state"])
    // cancel stops only p4, and cancelAll then stops p5.
    host.call("BackgroundUpload", "cancel", "p4")
    assertEquals(listOf("cancelled", "enqueued"), listOf(status("p4")["state"], status("p5")["state"]))
    host.call("BackgroundUpload", "cancelAll")
    assertEquals("cancelled", status("p5")["state"])
  }
}
