/*
 * Base of an export step that renders the frames of one item into a shared encoder. A subclass's
 * decode calls process for each output time. process maps that time through per-millisecond time
 * and speed tables, makes the encoder surface current, asks the subclass to draw, then submits the
 * frame with its presentation time. The constructor registers the instance as the encoding
 * bundle's error listener, so encoding failures reach the subclass's onEncodingErrorOccurred.
 */
package com.fenriro.sdk.export.internal;

import android.util.Size;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.export.data.ExportParams;
import com.fenriro.sdk.export.internal.exceptions.ExportEncodingException;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.ext.TimeUtils;
import com.fenriro.sdk.ve.processing.EncodingErrorListener;
import com.fenriro.sdk.ve.render.GLEffectsDrawer;

abstract class BaseExportWork implements EncodingErrorListener {

    protected final ExportParams mParams;
    private final EncodingBundle mEncoding;
    private final GLEffectsDrawer mEffects;
    protected int mFrameNumber;
    private final int mIndex;
    private final long mTimeOffsetNs;
    protected final GlViewport mViewport;
    /**
     * Indexed by output millisecond, each entry holds a source time in nanoseconds; mSpeedData
     * holds the speed for the same millisecond.
     */
    private final long[] mTimesDataNs;
    private final float[] mSpeedData;

    BaseExportWork(final ExportParams params,
                   final int index,
                   final long timeOffsetNs,
                   final GLEffectsDrawer effects,
                   final EncodingBundle encoding,
                   final long[] timesData,
                   final float[] speedData) {
        mParams = params;
        mIndex = index;
        mTimeOffsetNs = timeOffsetNs;
        mEffects = effects;
        mEncoding = encoding;
        mTimesDataNs = timesData;
        mSpeedData = speedData;
        final Size size = params.getSize();
        mViewport = new GlViewport(0, 0, size.getWidth(), size.getHeight());
        encoding.setErrorListener(this);
    }

    protected void process(long timeFrameNs) {
        final int msCurrent = (int) (CoreTimeUtils.nano2milli(timeFrameNs));
        // Times past the end of the table are dropped without drawing or encoding, and the frame
        // counter does not advance.
        if (msCurrent >= mTimesDataNs.length) {
            return;
        }

        // The part of the time below one millisecond is corrected by that millisecond's speed and
        // added to the table entry, giving the source time before the offset.
        final int residue = (int) (timeFrameNs % (CoreTimeUtils.milli2nano(1)));
        final long residueTimeSpeedNano = TimeUtils.getCorrectedTime(residue, mSpeedData[msCurrent]);
        final long curTimeNs = mTimesDataNs[msCurrent] + residueTimeSpeedNano;
        // The offset places the item on the export timeline; this value is both the presentation
        // time and, in seconds, the effects clock.
        long time = curTimeNs + mTimeOffsetNs;

        TimeBundle times = new TimeBundle(mIndex, msCurrent);
        float globalTimeS = (float) CoreTimeUtils.nano2sec(time);

        // The encoder surface must be current before drawing, so that GL output goes into the
        // encoder input.
        mEncoding.makeSurfaceCurrent();
        drawFrame(mEffects, globalTimeS, times, mViewport);
        mEncoding.encodeFrame(time);

        mFrameNumber++;
    }


    protected abstract void drawFrame(GLEffectsDrawer effects, float time, TimeBundle timeBundle, GlViewport viewport);

    protected abstract void decode(BaseExportWork.OnProcessedPositionListener listener) throws ExportEncodingException;

    protected abstract void stop();

    interface OnProcessedPositionListener {
        void onProcess(int position);
    }
}
