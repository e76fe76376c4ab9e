/*
 * Helpers around Android MediaCodec: reading a frame rate from a MediaFormat whatever number type
 * it was stored as, dumping the codec list, and judging whether a given encoder can take a video
 * format. checkVideoEncodingCapabilities reads the frame rate through extractMediaFrameRate,
 * defaulting to 30 when it is unknown. It then queries the encoder's capabilities for the format's
 * MIME type, logs them, and accepts the format when any of three support checks passes. All
 * members are static and no state is shared between calls.
 */
package com.fenriro.sdk.core.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import java.util.Arrays;

public class MediaUtils {
    private final static String TAG = "MediaUtils";

    /**
     * Sentinel that extractMediaFrameRate returns; -1 is exactly representable as a float, so the
     * == test in checkVideoEncodingCapabilities is reliable.
     */
    public final static float FRAME_RATE_UNKNOWN = -1;

    public final static float FRAME_RATE_PREFERRED_FLOAT = 30F;

    public final static int FRAME_RATE_PREFERRED_INT = 30;

    private MediaUtils() {
    }

    /**
     * Each codec adds one line of the form "index - name; [types]" preceded by a newline, so an
     * empty list yields an empty string.
     */
    public static String buildSupportedMediaCodecsDebugText(final MediaCodecList codecList) {
        final StringBuilder builder = new StringBuilder();
        final MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (int i = 0; i < codecInfos.length; i++) {
            final MediaCodecInfo info = codecInfos[i];
            final String[] supportedTypes = info.getSupportedTypes();
            builder.append("\n").append(i).append(" - ").append(info.getName()).append("; ").append(Arrays.toString(supportedTypes));
        }
        return builder.toString();
    }

    /**
     * MediaFormat keeps the value type it was set with, so getFloat throws ClassCastException when
     * the rate was stored with setInteger. Only that exception leads to the integer retry, and the
     * integer is widened to float. Any failure of the retry turns into FRAME_RATE_UNKNOWN.
     */
    public static float extractMediaFrameRate(final MediaFormat format) {
        final float frameRate;
        try {
            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
            try {
                return format.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Throwable ex) {
                Log.e(TAG, "Unknown value type of 'MediaFormat.KEY_FRAME_RATE'", ex);
                return FRAME_RATE_UNKNOWN;
            }
        }
        return frameRate;
    }

    /**
     * Returns false only when capabilities for the MIME type cannot be obtained, or when all of
     * full-format, size-plus-rate and size-only support are false. Support for the size alone is
     * therefore enough to return true.
     */
    public static boolean checkVideoEncodingCapabilities(final MediaCodec encoder, final MediaFormat format) {
        final String type = format.getString(MediaFormat.KEY_MIME);
        float frameRate = extractMediaFrameRate(format);
        // Replacing the sentinel with 30 keeps -1 from being passed into areSizeAndRateSupported.
        if (frameRate == FRAME_RATE_UNKNOWN) {
            frameRate = FRAME_RATE_PREFERRED_FLOAT;
        }
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        Log.d(TAG, "Check video codec encoding capabilities. \n media format = " + format + "\n type = " + type + ", width = " + width + ", height = "
                + height + ", frame rate = " + frameRate);
        final MediaCodecInfo codecInfo = encoder.getCodecInfo();
        final MediaCodecInfo.CodecCapabilities codecCapabilities;
        // getCapabilitiesForType throws IllegalArgumentException when the codec does not handle
        // this MIME type, which makes the format unusable.
        try {
            codecCapabilities = codecInfo.getCapabilitiesForType(type);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Cannot get codec capabilities by type = " + type, ex);
            return false;
        }
        final MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
        final Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
        // These frame-rate and size ranges are only logged; a size the codec rejects leaves null
        // in the log line instead of aborting the check.
        Range<Double> frameRatesByWidthHeight = null;
        try {
            frameRatesByWidthHeight = videoCapabilities.getSupportedFrameRatesFor(width, height);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot get supported frame rates by size : width = " + width + ", height = " + height, e);
        }
        final Range<Integer> heightsRange = videoCapabilities.getSupportedHeights();
        final Range<Integer> widthsRange = videoCapabilities.getSupportedWidths();
        Range<Double> achievableFrameRates = null;
        try {
            achievableFrameRates = videoCapabilities.getAchievableFrameRatesFor(width, height);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot get supported frame rates by size : width = " + width + ", height = " + height, e);
        }
        // Only logged and never used in the decision.
        final String maxSupportedInstances = String.valueOf(codecCapabilities.getMaxSupportedInstances());
        Log.v(TAG, "Supported video capabilities: " + "\n frame rates range = " + frameRateRange + "\n frame rates by size = " + frameRatesByWidthHeight
                + "\n heights range = " + heightsRange + "\n widths range = " + widthsRange + "\n achievable frame rates = " + achievableFrameRates
                + "\n max supported instances = " + maxSupportedInstances);
        // If the check itself throws, the format counts as unsupported here, and the two size
        // checks below still decide.
        boolean isFormatSupported = false;
        try {
            isFormatSupported = codecCapabilities.isFormatSupported(format);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot check if format is supported. Format = " + format, e);
        }
        final boolean areSizeAndRateSupported = videoCapabilities.areSizeAndRateSupported(width, height, frameRate);
        final boolean isSizeSupported = videoCapabilities.isSizeSupported(width, height);
        Log.v(TAG, "Codec = " + codecInfo.getName() + " has support:" + "\n full media format = " + isFormatSupported + "\n video size and frame rate = "
                + areSizeAndRateSupported + "\n video size = " + isSizeSupported);
        // The checks are combined with OR, so the most lenient one decides.
        return areSizeAndRateSupported || isFormatSupported || isSizeSupported;
    }

    /**
     * Decoders are skipped, but i is the index in the full codec list, so the logged numbers have
     * gaps where decoders were. Each encoder gets one line per requested MIME type.
     */
    public static void logSupportedMediaEncodingCapabilities(final MediaCodecList codecList, final String[] supportedMimes) {
        final MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        if (codecInfos == null || codecInfos.length == 0) {
            Log.w(TAG, "No supported media codecs!");
            return;
        }
        for (int i = 0; i < codecInfos.length; i++) {
            final MediaCodecInfo info = codecInfos[i];
            if (!info.isEncoder()) {
                continue;
            }
            for (final String mime : supportedMimes) {
                Log.d(TAG, "[" + i + "] mime = " + mime + "; " + new MediaCodecInfoParams(info, mime).getInfoText());
            }
        }
    }
}
