/*
 * Wraps another muxer so that only MP4 orientation metadata reaches the output. Adding tracks,
 * writing samples and closing are passed on to the wrapped muxer unchanged. Its Factory wraps each
 * muxer that the inner factory creates, so every output file goes through this filter.
 */
package expo.modules.videocrop

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerException

import com.google.common.collect.ImmutableList

import java.nio.ByteBuffer

/**
 * Muxer that delegates everything to [inner] but drops every metadata entry
 * except MP4 orientation data.
 */
@UnstableApi
internal class NoPlaceMuxer(private val inner: Muxer) : Muxer {

    /**
     * Any other entry is dropped without an error, so the caller keeps going.
     */
    override fun addMetadataEntry(metadataEntry: Metadata.Entry) {
        // Only rotation metadata is passed through.
        if (metadataEntry is Mp4OrientationData) {
            inner.addMetadataEntry(metadataEntry)
        }
    }

    override fun addTrack(format: Format): Int = inner.addTrack(format)

    /**
     * Closing also closes the wrapped muxer, which owns the output file.
     */
    override fun close() = inner.close()

    override fun writeSampleData(
        trackIndex: Int,
        byteBuffer: ByteBuffer,
        bufferInfo: BufferInfo,
    ) = inner.writeSampleData(trackIndex, byteBuffer, bufferInfo)

    internal class Factory(private val inner: Muxer.Factory) : Muxer.Factory {
        override fun create(path: String): Muxer = NoPlaceMuxer(inner.create(path))

        // Reports the inner factory's MIME types unchanged, so wrapping changes no supported
        // formats.
        override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
            inner.getSupportedSampleMimeTypes(trackType)
    }
}
