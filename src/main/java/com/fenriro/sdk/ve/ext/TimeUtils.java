/*
 * Converts between audio time and PCM byte or sample positions, sizes direct audio buffers, and
 * scales times by playback speed. Byte positions are seconds multiplied by format bytes, channel
 * count and sample rate, then rounded down to a sample-size or format-byte boundary. Overloads
 * without a channel count or sample rate read those values from RecordingParams. The Blocked
 * variants also snap the position to one buffer before its buffer boundary.
 */
package com.fenriro.sdk.ve.ext;

import android.media.AudioFormat;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.media.RecordingParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TimeUtils {

    public static int audioTimeSec2BufferPosition(double timeSec, int channelCount, int sampleRate) {
        // Math.round yields a long that is narrowed to int, so positions beyond the int range
        // wrap. For example, with 2 format bytes, 2 channels and 44100 Hz, 0.5 s gives 88200 bytes
        // before alignment.
        int position = (int) Math.round(timeSec * RecordingParams.getAudioFormatBytes() * channelCount * sampleRate);
        return (int) alignSampleSize(position);
    }

    public static int audioTimeNanoSec2BufferPosition(long timeNanoSec, int channelCount, int sampleRate) {
        int position = (int) Math.round(CoreTimeUtils.nano2sec(timeNanoSec) * RecordingParams.getAudioFormatBytes() * channelCount * sampleRate);
        return (int) alignSampleSize(position);
    }

    public static ByteBuffer allocateUsualAudioBuffer(long timeNanoSec) {

        double size = TimeUtils.audioTimeToBytes(timeNanoSec,
                RecordingParams.getChannelCount(),
                RecordingParams.getAudioSampleRate());

        // + 1%
        size *= 1.01;

        // The 1% headroom is added before rounding and aligning down to the format-byte size, so
        // the capacity exceeds the exact byte count unless alignment trims it; the buffer is
        // direct and in native byte order.
        return ByteBuffer.allocateDirect(
                TimeUtils.makeSampleSizeAligned(size)
        ).order(ByteOrder.nativeOrder());
    }

    public static ByteBuffer allocateAudioBuffer(long timeNanoSec, int channelCount, int sampleRate) {
        double size = TimeUtils.audioTimeToBytes(timeNanoSec, channelCount, sampleRate);
        size *= 1.01;

        return ByteBuffer.allocateDirect(
                TimeUtils.makeSampleSizeAligned(size)
        ).order(ByteOrder.nativeOrder());
    }

    public static int audioTimeSec2BufferPosition(double timeSec) {
        int position = (int) Math.round(timeSec * RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount() * RecordingParams.getAudioSampleRate());
        return (int) alignSampleSize(position);
    }

    /**
     * Counts interleaved samples across all channels, not bytes: 1000 ms at 2 channels and 44100
     * Hz gives 88200, with no alignment applied.
     */
    public static int audioTimeSec2SamplePosition(long milliSec) {
        return (int) Math.round(CoreTimeUtils.milli2sec(milliSec) * RecordingParams.getChannelCount() * RecordingParams.getAudioSampleRate());
    }

    public static int audioTimeSec2BufferPositionBlocked(double timeSec, int bufferSize) {
        int position = (int) Math.round(timeSec * RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount() * RecordingParams.getAudioSampleRate());
        position = (int) alignSampleSize(position);

        // Rounds down to a multiple of bufferSize, then steps back one more buffer, clamped at 0:
        // with bufferSize 4096, position 10000 becomes 4096 and 3000 becomes 0. A bufferSize of 0
        // throws ArithmeticException.
        position = Math.max(0, position - position % bufferSize - bufferSize);
        return position;
    }

    public static int audioTimeSec2BufferPositionBlocked(double timeSec, int bufferSize, int sampleRate) {
        int position = (int) Math.round(timeSec * RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount() * sampleRate);
        position = (int) alignSampleSize(position);

        position = Math.max(0, position - position % bufferSize - bufferSize);
        return position;
    }

    public static int audioTimeNanoSec2BufferPositionBlocked(long timeNanoSec, int bufferSize) {
        int position = (int) Math.round(CoreTimeUtils.nano2sec(timeNanoSec) * RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount() * RecordingParams.getAudioSampleRate());
        position = (int) alignSampleSize(position);

        position = Math.max(0, position - position % bufferSize - bufferSize);
        return position;
    }

    public static long audioTimeToBytes(long timeNanoSec) {
        // Uses RecordingParams' bytes per second instead of multiplying channels and rate here,
        // then aligns to the format-byte size.
        long position = Math.round(CoreTimeUtils.nano2sec(timeNanoSec) * RecordingParams.getOneSecondsBytes());
        return makeBlockAligned(position, RecordingParams.getAudioFormatBytes());
    }

    public static long audioTimeToBytes(long timeNanoSec, int channelCount, int sampleRate) {
        long position = Math.round(CoreTimeUtils.nano2sec(timeNanoSec) * channelCount * sampleRate * RecordingParams.getAudioFormatBytes());
        return makeBlockAligned(position, RecordingParams.getAudioFormatBytes());
    }

    public static long milli2nanoWithSpeed(int milliSec, float speedValue) {
        // Dividing by the speed shortens time for faster playback: 1000 ms at speed 2 gives 500 ms
        // in nanoseconds; a speed of 0 makes the double infinite, which the cast turns into
        // Long.MAX_VALUE.
        return (long) ((CoreTimeUtils.milli2nano(milliSec)) * (1.0 / speedValue));
    }

    public static long getCorrectedTime(long milliSec, float speedValue) {
        return (long) ((milliSec) * (1.0 / speedValue));
    }

    public static long alignSampleSize(long size) {
        return size - size % RecordingParams.getAudioSampleSize();
    }

    public static long makeBlockAligned(long value, long blockSize) {
        // Rounds toward zero to a multiple of blockSize, since Java's remainder keeps the
        // dividend's sign: 10 with block 4 gives 8, and -10 gives -8.
        return value - value % blockSize;
    }

    public static int makeSampleSizeAligned(double value) {
        return (int) makeBlockAligned(Math.round(value), RecordingParams.getAudioFormatBytes());
    }

    public static long samplesToTimeNs(int samples, int sampleRate) {
        return CoreTimeUtils.second2nano(samples / (double) sampleRate);
    }

    public static int getBytesPerSample(int format) {
        switch (format) {
            case AudioFormat.ENCODING_PCM_32BIT:
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 3;
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            default:
                // Unrecognized encodings return 0 rather than throwing, so callers dividing by
                // this value have to handle that case.
                return 0;
        }
    }
}
