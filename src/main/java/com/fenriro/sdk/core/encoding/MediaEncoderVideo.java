/*
 * Wraps a MediaCodec video encoder that takes its frames from an input Surface and feeds the
 * shared muxer through MediaEncoderBase. The format is either supplied or built from
 * RecordingParams at construction. prepare must run before getInputSurface returns anything other
 * than null: it picks a codec, configures it, creates the surface and starts the codec. After each
 * drain, the shared EncoderSync is told video was encoded, and close releases the surface before
 * the base cleanup.
 */
package com.fenriro.sdk.core.encoding;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.fenriro.sdk.core.encoding.sync.EncoderSync;
import com.fenriro.sdk.core.media.MediaUtils;
import com.fenriro.sdk.core.media.RecordingParams;

import java.io.IOException;

class MediaEncoderVideo extends MediaEncoderBase {

    private static final String LOG_TAG = "MediaEncoder";

    private final MediaFormat mMediaFormat;

    /**
     * Set only in prepare and released in close; frames are drawn into it instead of being queued
     * as buffers.
     */
    private Surface mInputSurface;

    MediaEncoderVideo(
            final MediaMuxerWrapper muxer,
            final EncoderSync sync,
            final MediaFormat mediaFormat,
            final Size outputSize,
            final float frameRateMultiplier,
            final boolean useHevcIfPossible
    ) {
        super(muxer, sync);
        // The HEVC flag, output size and frame-rate multiplier are used only when no format is
        // given.
        mMediaFormat = mediaFormat == null
                ? RecordingParams.prepareVideoFormatForRecording(useHevcIfPossible, outputSize, frameRateMultiplier)
                : mediaFormat;
    }

    @Override
    public void prepare() {
        Log.d(LOG_TAG, "Video. prepare");

        mEncoder = createEncoder(mMediaFormat);
        // createEncoder returns null only when both the name lookup and the MIME-type fallback
        // failed.
        if (mEncoder == null) {
            throw new IllegalStateException("Failed to create encoder");
        }

        try {
            mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only after configure and before start, so this
            // order is required.
            mInputSurface = mEncoder.createInputSurface();

            Log.d(LOG_TAG, "Video. prepare -> start");
            mEncoder.start();
        } catch (final MediaCodec.CodecException e) {
            // Recovery is attempted once. A second failure from configure or start is not caught
            // and reaches the caller, while non-recoverable errors are logged with diagnostics and
            // rethrown.
            if (e.isRecoverable()) {
                // Recoverable error: stop, reconfigure with the same format and retry.
                mEncoder.stop();
                mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (mInputSurface != null) {
                    // The old surface belonged to the previous configuration, so it is released
                    // before a new one is created.
                    mInputSurface.release();
                }
                mInputSurface = mEncoder.createInputSurface();

                Log.d(LOG_TAG, "Video. recovery -> start");
                mEncoder.start();
            } else {
                Log.e(LOG_TAG, getMediaCodecErrorInfo(e));
                throw e;
            }
        }
    }

    @Override
    boolean drainEncoder(DrainMode mode) {
        final boolean newFrameIsAdded = super.drainEncoder(mode);
        // The sync is notified after every drain, whether or not a new frame was written.
        if (mEncoderSync != null) {
            mEncoderSync.setVideoEncoded();
        }
        return newFrameIsAdded;
    }

    Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    public void close() {
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        super.close();
    }

    @Override
    protected boolean isVideoEncoder() {
        return true;
    }

    /**
     * Creates new media encoder instance for specific MediaFormat.
     * First tries an encoder matching the format, then falls back to the
     * default encoder for the format's MIME type.
     *
     * @param format video format to encode
     *
     * @return nullable media codec instance
     */
    private MediaCodec createEncoder(final MediaFormat format) {
        Log.d(LOG_TAG, "Video. Create encoder with format = " + format);

        MediaCodec encoder = null;
        // Find available encoder with provided MediaFormat
        final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        try {
            // Any caught exception leaves encoder null, so the MIME-type fallback below runs. The
            // supported codec list is logged to help diagnose the mismatch.
            encoder = MediaCodec.createByCodecName(mediaCodecList.findEncoderForFormat(format));
            Log.d(LOG_TAG, "Created encoder with format = " + encoder.getName());
        } catch (final MediaCodec.CodecException | IOException | NullPointerException e) {
            final String mediaCodecs = MediaUtils.buildSupportedMediaCodecsDebugText(mediaCodecList);

            Log.d(LOG_TAG, "Error while creating encoder by codecName and format = " + format
                    + ".\n Supported media codecs = [" + mediaCodecs + "\n]", e);
        }

        if (encoder == null) {
            // create encoder for fallback mime type
            final String mimeType = format.getString(MediaFormat.KEY_MIME);

            try {
                Log.d(LOG_TAG, "Trying to create encoder by mime type = " + mimeType);
                encoder = MediaCodec.createEncoderByType(mimeType);

                // A capability mismatch only logs a warning, and the encoder is still returned.
                if (!MediaUtils.checkVideoEncodingCapabilities(encoder, format)) {
                    Log.w(LOG_TAG, "Video Encoding might cause issues: encoder " + encoder.getName() + " does not support MediaFormat = " + format);
                }
            } catch (final MediaCodec.CodecException | IOException e) {
                // On failure the method returns null, which prepare turns into an
                // IllegalStateException.
                Log.e(LOG_TAG, "Error while creating encoder by type = " + mimeType, e);
            }
        }
        return encoder;
    }

    /**
     * Builds the multi-line log text from the codec's diagnostic info and error code.
     */
    private String getMediaCodecErrorInfo(final MediaCodec.CodecException codecException) {
        String ex;
        ex = "MediaCodec exception:\n";
        ex += "Diagnostic info: " + codecException.getDiagnosticInfo() + "\n";
        ex += "Error code: " + codecException.getErrorCode();

        return ex;
    }
}
