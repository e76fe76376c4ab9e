/*
 * Exports a still picture as a video segment. The constructor creates a GL texture and loads the
 * image into it with the given scaler. decode then steps through the segment at the recording
 * frame rate: for each frame it reports the position in milliseconds and passes the frame time to
 * the inherited process, which draws the texture through the effects drawer and encodes it. An
 * encoding error sets a flag that ends the loop. The texture is deleted in either case, and after
 * a failure decode throws.
 */
package com.fenriro.sdk.export.internal;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.media.RecordingParams;
import com.fenriro.sdk.export.data.ExportParams;
import com.fenriro.sdk.export.internal.exceptions.ExportEncodingException;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.render.GLEffectsDrawer;
import com.fenriro.sdk.ve.slideshow.Scaler;
import com.fenriro.sdk.ve.slideshow.TextureLoader;

import java.util.concurrent.TimeUnit;

class PictureExportWork extends BaseExportWork {
    /**
     * Length of the segment in nanoseconds; it alone sets the frame count.
     */
    final long mDurationNs;
    private final int mTextureID;
    /**
     * Passed as both matrices to drawTexture, so neither matrix transforms the texture.
     */
    private final float[] mIdentity = new float[16];
    /**
     * Set by onEncodingErrorOccurred and checked before each frame.
     */
    private volatile boolean mIsFailed = false;

    PictureExportWork(final ExportParams params,
                      final int index,
                      final long timeOffsetNs,
                      final long durationNs,
                      final GLEffectsDrawer effects,
                      final EncodingBundle encoding,
                      final long[] timesData,
                      final float[] speedData,
                      final TextureLoader textureLoader,
                      final Scaler scaler
    ) {
        super(params, index, timeOffsetNs, effects, encoding, timesData, speedData);
        Matrix.setIdentityM(mIdentity, 0);

        mDurationNs = durationNs;
        mTextureID = BnBGLUtils.makeTexture();
        textureLoader.load(mTextureID, scaler);
    }

    @Override
    protected void stop() {
        Log.d("ExportTask", "PictureExportWork stop()");
    }

    @Override
    protected void decode(OnProcessedPositionListener listener) throws ExportEncodingException {

        final long startTime = SystemClock.elapsedRealtimeNanos();

        // Integer division throughout: at 30 fps the interval is 33,333,333 ns, so a 2 s segment
        // gives 2,000,000,000 / 33,333,333 = 60 frames. A remainder shorter than one interval is
        // not rendered.
        final long totalFrames = mDurationNs / (TimeUnit.SECONDS.toNanos(1) / RecordingParams.getVideoFrameRate());
        for (long frameNumber = 0; frameNumber < totalFrames && !mIsFailed; frameNumber++) {
            // Frame times are whole multiples of the interval, so at 30 fps frame 59 falls at
            // 1,966,666,647 ns.
            final long imageTimeNs = frameNumber * (TimeUnit.SECONDS.toNanos(1) / RecordingParams.getVideoFrameRate());
            // The position is reported before the frame is processed.
            listener.onProcess((int) CoreTimeUtils.nano2milli(imageTimeNs));
            process(imageTimeNs);
        }

        final long endTime = SystemClock.elapsedRealtimeNanos();
        printDoneMessage(startTime, endTime, totalFrames);

        // Deletion comes before the failure check, so the texture is freed on failure too.
        GLES20.glDeleteTextures(1, new int[]{mTextureID}, 0);

        if (mIsFailed) {
            throw new ExportEncodingException();
        }
    }

    @Override
    public void onEncodingErrorOccurred(Throwable e) {
        // The frame loop stops, and decode then throws ExportEncodingException, as for videos.
        Log.w("ExportTask", "Failed to encode picture video frame", e);
        mIsFailed = true;
    }

    private void printDoneMessage(long startTimeNanos, long currentTimeNanos, long frameCount) {
        final long allTime = currentTimeNanos - startTimeNanos;
        final String allTimeStr = CoreTimeUtils.formatNsToMs(allTime);
        // The guard avoids dividing by zero when the segment is shorter than one frame interval
        // and yields no frames.
        final String message = "Video processing stats: num frames = " + frameCount + ", AVG speed = " + (frameCount > 0 ? allTime / frameCount : 0) + " ms. Time = " + allTimeStr + " ms";
        Log.d("ExportTask", message);
    }

    @Override
    protected void drawFrame(final GLEffectsDrawer effects, float time, TimeBundle times, GlViewport viewport) {
        // time is the global time in seconds that process computed.
        effects.drawTexture(time, mTextureID, times, viewport, mIdentity, mIdentity, 0, false);
    }
}
