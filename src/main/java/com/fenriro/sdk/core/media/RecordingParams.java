/*
 * Holds the fixed encoding parameters for recording and export and builds the MediaFormats from
 * them. Video goes through prepareVideoFormat, which tries each CodecType of a chosen
 * CodecConfiguration in order. It keeps the first format for which MediaCodecList finds an
 * encoder, else the H.264 fallback type. createVideoFormat fills in the frame rate, the bitrate
 * from getBitrateBps, the profile and level, and the key-frame interval. Audio is AAC at 48 kHz,
 * stereo and 16-bit, so one PCM frame is 4 bytes, and the conversion helpers turn byte positions
 * into time and back using those figures.
 */
package com.fenriro.sdk.core.media;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.ext.VideoResolutionUtils;

import java.util.concurrent.TimeUnit;

public final class RecordingParams {
    private final static String TAG = "RecordingParams";

    /**
     * 30 frames per second, used for both frame rate and capture rate.
     */
    private final static int VIDEO_FRAME_RATE = MediaUtils.FRAME_RATE_PREFERRED_INT;

    /**
     * 1/6 s is 5 frames at 30 fps; below Android 7.1 it is rounded to a whole second (see
     * createVideoFormat).
     */
    private final static float VIDEO_RECORDING_I_FRAME_INTERVAL = 1F / 6F; // seconds

    /**
     * 2 s, or 60 frames at 30 fps, so export puts key frames further apart than recording.
     */
    private final static float VIDEO_EXPORT_I_FRAME_INTERVAL = 2; // seconds

    private final static String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    private final static int AUDIO_FORMAT_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final static int AUDIO_FORMAT_BYTES = 2;

    private final static int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;

    private final static int AUDIO_SAMPLE_RATE = 48000;

    private final static int AUDIO_CHANNEL_COUNT = 2;

    /**
     * 2 channels * 2 bytes = 4 bytes per PCM frame, the unit alignSampleSize rounds to.
     */
    private final static int AUDIO_SAMPLE_SIZE = AUDIO_CHANNEL_COUNT * AUDIO_FORMAT_BYTES;

    /**
     * Equals 131072 bps.
     */
    private final static int AUDIO_BIT_RATE = 128 * 1024; //128 KBit/s

    private final static int AUDIO_MAX_INPUT_SIZE = 48 * 1000; //48 KB

    private RecordingParams() {
    }

    /**
     * The export path lets CodecConfiguration.findCodec pick the configuration and uses the
     * 2-second key-frame interval.
     */
    public static MediaFormat prepareExportVideoFormat(final Size size, final boolean isHEVCPreferred,
            final float speed, final boolean keepSourceVideoResolution) {
        return prepareVideoFormat(size, isHEVCPreferred, speed, keepSourceVideoResolution, true);
    }

    /**
     * The argument order differs from prepareExportVideoFormat. This path always uses the BASELINE
     * configuration and never the source-resolution bitrate.
     */
    public static MediaFormat prepareVideoFormatForRecording(final boolean isHEVCPreferred, final Size size, final float speed) {
        return prepareVideoFormat(size, isHEVCPreferred, speed, false, false);
    }

    public static MediaFormat getAudioFormat() {
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
        audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AUDIO_CHANNEL_CONFIG);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNEL_COUNT);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT_SIZE);
        return audioFormat;
    }

    /**
     * Example: a video part computed as H.264 baseline at speed 1, plus the fixed 131072 bps of
     * audio.
     */
    public static int getCommonBitRate(final int width, final int height, final float speed) {
        return getBitrateBps(width, height, CodecType.H264_BASELINE, speed, false) + AUDIO_BIT_RATE;
    }

    /**
     * findEncoderForFormat returns null when no encoder accepts the complete format, with its
     * profile, level and bitrate. The loop therefore falls back through the configuration's types
     * in order. The final fallback format is returned without checking for an encoder.
     */
    private static MediaFormat prepareVideoFormat(final Size size, final boolean isHEVCPreferred,
            final float speed, final boolean keepSourceVideoResolution, final boolean isExport) {
        final CodecConfiguration preferredConfig;
        if (isExport) {
            preferredConfig = CodecConfiguration.findCodec(isHEVCPreferred);
        } else {
            preferredConfig = CodecConfiguration.BASELINE;
        }
        final String preferredConfigName = preferredConfig.name();
        Log.d(TAG, "Preferred codec configuration = " + preferredConfigName);
        final CodecType[] types = preferredConfig.getAvailableTypes();
        // ALL_CODECS lists every codec, including ones not meant for regular playback.
        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaUtils.logSupportedMediaEncodingCapabilities(codecList, preferredConfig.getSupportedMimeTypes());
        for (final CodecType type : types) {
            final String name = type.name();
            final MediaFormat mediaFormat = createVideoFormat(size, type, speed,
                    keepSourceVideoResolution, isExport);
            final String encoderName = codecList.findEncoderForFormat(mediaFormat);
            Log.d(TAG, "Trying to find optimal encoder by codec = " + name);
            if (encoderName != null) {
                Log.d(TAG, "Found optimal encoder = " + encoderName);
                return mediaFormat;
            } else {
                Log.w(TAG, "Cannot use preferred codec configuration = " + preferredConfigName +
                        ", mime = " + type.getMimeType() + ".Downgrade!");
            }
        }
        Log.w(TAG, "Fallback to codec = " + CodecType.H264_BASELINE_FALLBACK.name());
        return createVideoFormat(size, CodecType.H264_BASELINE_FALLBACK, speed,
                keepSourceVideoResolution, isExport);
    }

    public static MediaFormat createVideoFormat(final Size size, final CodecType codecType, final float speed,
            final boolean keepSourceVideoResolution, final boolean isExport) {
        Log.d(TAG, "Create video format: size = " + size + ", codec = " + codecType + ", speed = " + speed + ", isExport = " + isExport);
        // COLOR_FormatSurface means the encoder takes its frames from an input Surface rather than
        // from byte buffers.
        final MediaFormat format = MediaFormat.createVideoFormat(codecType.getMimeType(), size.getWidth(), size.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Stored as an integer, so MediaUtils.extractMediaFrameRate reads it through its
        // ClassCastException path.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, VIDEO_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                getBitrateBps(size.getWidth(), size.getHeight(), codecType, speed, keepSourceVideoResolution));
        final Integer profile = codecType.getProfile();
        final Integer level = codecType.getLevel();
        // Profile and level are set only as a pair; if either is null, the encoder picks both
        // itself.
        if (profile != null && level != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        }
        final float interval = isExport ? VIDEO_EXPORT_I_FRAME_INTERVAL : VIDEO_RECORDING_I_FRAME_INTERVAL;
        // A float interval is accepted from API 25 on; older versions need an integer, so 1/6
        // rounds to 0 and is raised to 1, while 2 stays 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, interval);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, Math.round(interval)));
        }
        return format;
    }

    /**
     * With keepSourceVideoResolution the rate comes from the full area, for example 1920x1080
     * gives 2073600*16/9/175*1024, about 21.57 Mbps. Otherwise the short side picks a table value.
     * The speed factor then adds 3/4 of the base for each unit above 1: speed 2 gives 1.75x, speed
     * 1 leaves it unchanged, and 0.5 gives 0.625x.
     */
    private static int getBitrateBps(final int width, final int height, final CodecType codecType,
            final float speed, final boolean keepSourceVideoResolution) {
        int bitrate;
        if (keepSourceVideoResolution) { // calculated in bps
            bitrate = Math.round(((float) height * width * 16 / 9 / 175) * 1024);
        } else {
            final int h = Math.min(height, width);
            final int tmpBitRate = VideoResolutionUtils.findBitrate(h);
            // -1 means no bitrate is known for this resolution
            if (tmpBitRate == -1) {
                bitrate = Math.round(((float)h * h * 16 / 9 / 175) * 1024);
            } else {
                bitrate = tmpBitRate;
            }

            // The compound division converts back to int by truncation, for example 12133522 / 1.5
            // = 8089014.67 becomes 8089014; source-resolution bitrates never get this reduction.
            if (codecType == CodecType.H265_MAIN) {
                // In general H265 needs ~1.5 - 2 times less bitrate for the same size of video than H264
                bitrate /= 1.5;
            }
        }
        // Increase bitrate, accounting speed factor
        return Math.round(bitrate + (speed - 1) * bitrate * 3 / 4);
    }

    /**
     * Return one millisecond PCM raw audio buffer size in bytes
     */
    public static int getOneMilliSizeBytes() {
        // 48000 * 2 * 2 / 1000 = 192 bytes per millisecond.
        return ((AUDIO_SAMPLE_RATE * AUDIO_CHANNEL_COUNT * AUDIO_FORMAT_BYTES) / 1000);
    }

    /**
     * Return one second PCM raw audio buffer size in bytes
     */
    public static int getOneSecondsBytes() {
        // 48000 * 2 * 2 = 192000 bytes per second.
        return getAudioSampleRate() * getChannelCount() * getAudioFormatBytes();
    }

    /**
     * @param bufferPositionBytes the number of bytes processed
     * @return time in microseconds
     */
    public static long audioBufferPosition2TimeMicroSec(final int bufferPositionBytes) {
        // Bytes of a partial frame are dropped by integer division, and multiplying before
        // dividing keeps precision: 192000 bytes give 48000 frames, or 1000000 µs, while 7 bytes
        // give 1 frame, or 20 µs.
        final int formatSizeBytes = getAudioFormatBytes() * getChannelCount();
        //calculate number of sample frames
        final long samples = bufferPositionBytes / formatSizeBytes;
        final long micros = samples * TimeUnit.SECONDS.toMicros(1) / getAudioSampleRate();
        return micros;
    }

    /**
     * @param bufferPositionBytes the number of bytes processed
     * @return time in nanoseconds
     */
    public static long audioBufferPosition2TimeNanoSec(final int bufferPositionBytes) {
        // Same as the microsecond version at a finer unit: one 4-byte frame gives 1000000000 /
        // 48000 = 20833 ns.
        final int formatSizeBytes = getAudioFormatBytes() * getChannelCount();
        //calculate number of sample frames
        final long samples = bufferPositionBytes / formatSizeBytes;
        final long nanos = samples * TimeUnit.SECONDS.toNanos(1) / getAudioSampleRate();
        return nanos;
    }

    //sec*format*channelCount*sampleRate
    /**
     * @param timeSec audio time in seconds
     * @return time of audio position in bytes
     */
    public static int audioTimeSec2BufferPosition(final double timeSec) {
        // Example: 0.5 s gives 0.5 * 192000 = 96000 bytes, already aligned; 0.00001 s rounds to 2
        // bytes, then aligns down to 0.
        return (int) alignSampleSize((int)Math.round(timeSec * getAudioFormatBytes() * getChannelCount() * getAudioSampleRate()));
    }

    /**
     * @param timeNanoSec audio time in nanoseconds
     * @return time of audio position in bytes
     */
    public static int audioTimeNanoSec2BufferPosition( final long timeNanoSec ) {
        // Same calculation as audioTimeSec2BufferPosition after the nanoseconds are turned into
        // seconds by CoreTimeUtils.nano2sec.
        return (int) alignSampleSize((int)Math.round(CoreTimeUtils.nano2sec(timeNanoSec) * getAudioFormatBytes() * getChannelCount() * getAudioSampleRate()));
    }

    /**
     * @return value rounded down to a multiple of the audio sample size
     */
    private static long alignSampleSize(final long value) {
        long tmp = value;
        // Java's % keeps the dividend's sign, so 10 becomes 8, while -6 becomes -4, rounding
        // toward zero.
        tmp -= (tmp % getAudioSampleSize());

        return tmp;
    }

    //==============================================================================================
    // AUDIO AND VIDEO RECORDING PROPERTIES
    //==============================================================================================

    /**
     * Bytes in sample can be 8-bit and 16-bit (in case of PCM 8-bit or 16-bit playback)
     */
    public static int getAudioFormatBytes() {
        return AUDIO_FORMAT_BYTES;
    }

    /**
     * Return encoding ( PCM 16bit for now )
     */
    public static int getAudioFormatEncoding() {
        return AUDIO_FORMAT_ENCODING;
    }

    /**
     * Return mime type ( audio/mp4a-latm ( AAC AAC Low Complexity ) > now
     */
    public static String getAudioMIME() {
        return AUDIO_MIME_TYPE;
    }

    /**
     * Return sample rate ( 48000 ) now
     */
    public static int getAudioSampleRate() {
        return AUDIO_SAMPLE_RATE;
    }

    /**
     * Return block of samples (set of channels) size in bytes
     */
    public static int getAudioSampleSize() {
        return AUDIO_SAMPLE_SIZE;
    }

    /**
     * Return channel configuration ( AudioFormat.CHANNEL_IN_STEREO now )
     */
    public static int getChannelConfig() {
        return AUDIO_CHANNEL_CONFIG;
    }

    /**
     * Return number of channels ( always 2 )
     */
    public static int getChannelCount() {
        return AUDIO_CHANNEL_COUNT;
    }

    /**
     * Return video frame rate ( 30 now )
     */
    public static int getVideoFrameRate() {
        return VIDEO_FRAME_RATE;
    }
}
