/*
 * Defines the closed set of results a decoder can emit. A frame arrives either as an output buffer
 * with its index, bytes, timestamp and flags, or as a texture with its surface and output lock.
 * The other results are an error, a Finish marker and a seek acknowledgement with its position.
 */
package com.fenriro.sdk.ve.processing

import android.graphics.SurfaceTexture
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.DecoderOutputSurface
import java.nio.ByteBuffer

sealed class DecodedData {
    data class Buffer(
        val params: DecodeParams,
        val dataIndex: Int,
        val data: ByteBuffer,
        val presentationTimeUs: Long,
        val flags: Int
    ) : DecodedData()

    data class Texture(
        val texName: Int,
        val surface: SurfaceTexture,
        val lock: DecoderOutputSurface.SurfaceOutputLock,
        val presentationTimeUs: Long,
        val params: DecodeParams,
    ) : DecodedData()

    data class Error(val exception: Exception) : DecodedData()
    object Finish : DecodedData()
    data class SeekPerformed(val seekPositionUs: Long) : DecodedData()
}
