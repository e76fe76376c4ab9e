/*
 * Turns each Params entry into one new video file by playing its source ranges back to back into a
 * single encoder, and returns one VideoRecordRange per output file. One EGL context serves the
 * whole call. For each output, a muxer is prepared, a window surface over the muxer's input
 * surface is made current, and one VideoTrimWork per range decodes and draws that range's frames.
 * Each range's timestamps are shifted by the summed lengths of the ranges before it. Every cancel
 * or error path releases the EGL context before throwing VETaskException.
 */
package com.fenriro.sdk.ve.processing;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.core.domain.VideoSourceType;
import com.fenriro.sdk.core.encoding.AudioEncodeData;
import com.fenriro.sdk.core.encoding.EncoderAudioSenderThreadFactory;
import com.fenriro.sdk.core.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.core.encoding.sync.EncoderVideoAudioSync;
import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.WindowSurface;
import com.fenriro.sdk.core.media.DurationExtractor;
import com.fenriro.sdk.core.media.RecordingParams;
import com.fenriro.sdk.ve.VETaskException;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.domain.VideoRecordRange;
import com.fenriro.sdk.ve.gl.GLSimpleDrawer;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A task that trims videos. Returns VideoRecordRanges
 */

public final class TrimmerTask {

    private final Context context;
    private final VideoDecoderFactory mVideoDecoderFactory;
    private final DurationExtractor mVideoDurationExtractor;
    /**
     * Written by cancel(), possibly from another thread, and read before each output file and
     * before each range; a range that is already decoding runs to its end before the flag is seen.
     */
    private volatile boolean canceled = false;

    public TrimmerTask(Context context,
                       VideoDecoderFactory videoDecoderFactory,
                       DurationExtractor videoDurationExtractor
    ) {
        this.context = context;
        this.mVideoDecoderFactory = videoDecoderFactory;
        this.mVideoDurationExtractor = videoDurationExtractor;
    }

    /**
     * Trims videos synchronously.
     *
     * @param params The parameters necessary to trim the videos
     * @return A list of {@link VideoRecordRange} built from trimmed videos.
     */
    public List<VideoRecordRange> execute(final List<Params> params) throws VETaskException {
        // Runs on the calling thread and returns only after every output file is finished, so the
        // caller's thread is blocked for the whole export.
        return trim(params);
    }

    /**
     * Cancel the execution.
     */
    public void cancel() {
        // Only raises the flag; the running trim notices it at its next check, stops any active
        // recording, releases GL objects and throws "Canceled".
        canceled = true;
    }

    private List<VideoRecordRange> trim(final List<Params> params) throws VETaskException {

        List<VideoRecordRange> res = new ArrayList<>(params.size());

        // Made once and shared by all outputs; each exit path of the loop must release it, which
        // is why every throw below calls core.release() first.
        EglCore core = new EglCore(null, 2);

        for (Params videoParams : params) {
            // Checked between outputs, before any muxer exists for this entry, so only the EGL
            // context needs releasing here.
            if (canceled) {
                core.release();
                throw new VETaskException("Canceled", null);
            }
            Size size = videoParams.size;
            String outputFileName = videoParams.targetFile.getAbsolutePath();
            boolean removeAudio = videoParams.removeAudio;
            List<VideoRecordRange> videoRanges = videoParams.videoRanges;
            // A fresh sync object per output, shared by the muxer and every VideoTrimWork of this
            // file so that frame drawing and audio sending take turns on the same encoder.
            EncoderVideoAudioSync encoderVideoAudioSync = new EncoderVideoAudioSync();

            BnBGLUtils.checkGlError("Prepare GL in Export Thread");

            // The audio source gets no Uri of its own; VideoTrimWork decodes each range's audio
            // and feeds the bytes through the muxer's audio sender under this source's id.
            AudioEncodeData audioEncodeData = removeAudio ? AudioEncodeData.getEmpty() : AudioEncodeData.getSingleBufferSource(Uri.EMPTY);

            MediaMuxerWrapper muxer;
            try {
                muxer = new MediaMuxerWrapper(
                        null,
                        null,
                        new EncoderAudioSenderThreadFactory(audioEncodeData.getSources()),
                        outputFileName,
                        audioEncodeData,
                        encoderVideoAudioSync,
                        0, 1,
                        RecordingParams.prepareVideoFormatForRecording(
                                videoParams.useHevcIfPossible,
                                size, 1
                        ),
                        size,
                        videoParams.useHevcIfPossible

                );
                // Creation and preparation share one catch, so any failure in either aborts the
                // whole task before a surface is built.
                muxer.prepare();
            } catch (Exception e) {
                core.release();
                throw new VETaskException("Cannot create video!", e);
            }

            // Frames swapped on this surface go straight into the encoder's input, so drawing here
            // is what records video.
            WindowSurface rgbSurface = new WindowSurface(core, muxer.getInputSurface(), true);

            // The surface is made current after recording starts, and initGLDefaults needs it
            // current, because its GL state calls apply to the current context.
            muxer.startRecording();
            rgbSurface.makeCurrent();

            initGLDefaults(size);

            GLSimpleDrawer drawer = new GLSimpleDrawer();

            // Running output timestamp in nanoseconds. Example: a first range kept from 1.000 s to
            // a last frame at 2.966 s at 30 fps adds 1.966 s + 33,333,333 ns ≈ 2.0 s, so the next
            // range's first frame is stamped at about 2.0 s.
            long timeOffset = 0;

            for (VideoRecordRange videoRange : videoRanges) {
                // Cancel inside the range loop must finish the muxer before releasing the drawer,
                // surface and context, so the recording is closed rather than left running.
                if (canceled) {
                    muxer.stopRecording();
                    muxer.waitForFinish();
                    drawer.release();
                    rgbSurface.release();
                    core.release();
                    throw new VETaskException("Canceled", null);
                }
                long startTime = videoRange.getPlayFromMs();
                long endTime = videoRange.getPlayToMs();
                Uri sourceUri = videoRange.getSourceUri();

                // The ranges are kept in milliseconds, while VideoTrimWork compares them against
                // decoder frame times converted to nanoseconds.
                long startCropNs = CoreTimeUtils.milli2nano(startTime);
                long endCropNs = CoreTimeUtils.milli2nano(endTime);
                VideoTrimWork videoTrimWork = new VideoTrimWork(
                        context,
                        mVideoDecoderFactory,
                        timeOffset,
                        startCropNs, endCropNs,
                        audioEncodeData,
                        sourceUri,
                        muxer,
                        rgbSurface,
                        encoderVideoAudioSync,
                        drawer,
                        size,
                        videoRange.getRotation(),
                        videoRange.getDrawParams()
                );

                videoTrimWork.process();

                // A null offset means the range drew no frame or its decoding failed; the file is
                // then closed and the whole task fails, not just this range.
                Long mTimeOffset = videoTrimWork.getTimeOffset();
                if (mTimeOffset != null) {
                    timeOffset += mTimeOffset;
                } else {
                    muxer.stopRecording();
                    muxer.waitForFinish();
                    drawer.release();
                    rgbSurface.release();
                    core.release();
                    throw new VETaskException("Could not process video = " + sourceUri, null);
                }
            }

            // Stopping and waiting let the muxer finish writing the file before its duration is
            // read below.
            muxer.stopRecording();
            muxer.waitForFinish();

            rgbSurface.release();
            drawer.release();

            try {
                // The duration comes from the finished file, not from summing ranges, so it
                // reflects what the encoder actually wrote.
                Uri newSourceUri = Uri.fromFile(new File(outputFileName));
                long newVideoDuration = mVideoDurationExtractor.extractDurationMilliSec(context, newSourceUri, null);

                // The result spans the whole new file from 0 to its duration, with rotation 0 and
                // default draw params, because each range's rotation and draw params were already
                // applied while drawing into it.
                res.add(new VideoRecordRange(
                        new ParcelUuid(UUID.randomUUID()),
                        newVideoDuration,
                        1f,
                        newSourceUri,
                        "video/mp4",
                        0,
                        newVideoDuration,
                        Rotation.ROTATION_0, VideoDrawParams.getDefault(),
                        VideoSourceType.GALLERY, null, false
                ));

            } catch (IOException | IllegalArgumentException e) {
                core.release();
                throw new VETaskException("Cannot create video!", e);
            }
        }
        // Reached only when every output succeeded; the context is released once for all of them.
        core.release();

        return res;
    }

    /**
     * Sets the GL state for drawing into an output of the given size: no culling, depth test or
     * blending, a viewport covering the whole output, and transparent black as the clear color.
     */
    private static void initGLDefaults(final Size size) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Parameters necessary to trim the videos.
     */
    public static final class Params {

        /**
         * Ranges are encoded in list order into one file; each range carries its own source, crop
         * times, rotation and draw params.
         */
        private final List<VideoRecordRange> videoRanges;
        private final File targetFile;
        private final boolean removeAudio;
        private final Size size;
        private final boolean useHevcIfPossible;

        public Params(final List<VideoRecordRange> videoRanges,
                      final File targetFile,
                      final boolean removeAudio,
                      final Size size,
                      final boolean useHevcIfPossible
        ) {
            this.videoRanges = videoRanges;
            this.targetFile = targetFile;
            this.removeAudio = removeAudio;
            this.size = size;
            this.useHevcIfPossible = useHevcIfPossible;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            // Two Params are equal when their ranges, target file, audio flag and size match;
            // hashCode uses the same four fields, so the two stay consistent.
            return removeAudio == params.removeAudio &&
                    videoRanges.equals(params.videoRanges) &&
                    targetFile.equals(params.targetFile) &&
                    size.equals(params.size);
        }

        @Override
        public int hashCode() {
            return Objects.hash(videoRanges, targetFile, removeAudio, size);
        }

    }


}
