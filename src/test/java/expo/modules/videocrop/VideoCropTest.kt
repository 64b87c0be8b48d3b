/*
 * Checks the NoPlaceMuxer wrapper and how CropPlan is filled. The wrapper's factory must pass the
 * output path and the supported types through to the inner factory. Each muxer it makes must
 * forward tracks, samples and close, but keep only orientation among the metadata entries. The
 * plan must fill missing fields with defaults and convert numbers to its field types.
 */
package expo.modules.videocrop

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.container.Mp4LocationData
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import com.google.common.collect.ImmutableList
import expo.modules.kotlin.AppContext
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crop's muxer filter and its plan as JavaScript hands it over. */
@RunWith(RobolectricTestRunner::class)
class VideoCropTest {
  /** A muxer that records what reaches it. */
  private class Recording(val path: String) : Muxer {
    val calls = mutableListOf<Any>()
    /**
     * Always answers track 3, so the test can see the wrapper return the inner index unchanged.
     */
    override fun addTrack(format: Format): Int = calls.add(format).let { 3 }
    override fun writeSampleData(trackIndex: Int, byteBuffer: ByteBuffer, bufferInfo: BufferInfo) {
      calls.add(trackIndex)
    }
    override fun addMetadataEntry(metadataEntry: Metadata.Entry) {
      calls.add(metadataEntry)
    }
    override fun close() {
      calls.add("closed")
    }
  }

  @Test
  fun theMuxerKeepsOnlyOrientationAndItsFactoryWrapsEachMuxer() {
    val made = mutableListOf<Recording>()
    val factory = NoPlaceMuxer.Factory(object : Muxer.Factory {
      override fun create(path: String): Muxer = Recording(path).also(made::add)
      override fun getSupportedSampleMimeTypes(trackType: Int) = ImmutableList.of("video/avc")
    })
    // The inner factory ignores trackType, so this only shows that the list is passed through.
    assertEquals(listOf("video/avc"), factory.getSupportedSampleMimeTypes(2))
    val muxer = factory.create("/out.mp4")
    val format = Format.Builder().build()
    val turned = Mp4OrientationData(90)
    assertEquals(3, muxer.addTrack(format))
    muxer.addMetadataEntry(Mp4LocationData(52.1f, 4.3f))
    muxer.addMetadataEntry(turned)
    muxer.writeSampleData(3, ByteBuffer.allocate(1), BufferInfo(0, 1, 0))
    muxer.close()
    assertEquals("/out.mp4", made.single().path)
    // The location entry was dropped: the inner muxer saw the format, the orientation, a sample
    // for track 3, and the close.
    assertEquals(listOf(format, turned, 3, "closed"), made.single().calls)
  }

  @Test
  fun aJavaScriptObjectFillsACropPlan() {
    val plan = AppContext.record(CropPlan::class.java, mapOf("jobId" to "j1", "startMs" to 500, "left" to -0.5,
      "outWidth" to 720.0, "videoBitrate" to 2_000_000))
    // Traced: the integer 500 becomes 500.0; the absent endMs, top and outHeight take 0.0, 1.0 and
    // 2; -0.5 is kept as given; and 720.0 becomes the integer 720.
    assertEquals(listOf("j1", 500.0, 0.0, -0.5, 1.0, 720, 2, 2_000_000),
      listOf(plan.jobId, plan.startMs, plan.endMs, plan.left, plan.top, plan.outWidth, plan.outHeight, plan.videoBitrate))
  }
}
