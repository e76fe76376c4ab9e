/*
 * Owns the video encoding for an export. The constructor prepares and starts a muxer wrapper, then
 * wraps its input surface in an EGL window surface that is made current at once. Callers draw with
 * GL into that surface, and encodeFrame then stamps the presentation time, swaps buffers and
 * signals the muxer. Failures, whether from the muxer's completion callback or from signalling a
 * frame, go to whichever error listener is set at that moment. finish clears the listener before
 * shutting down.
 */
package com.fenriro.sdk.export.internal;

import android.media.MediaFormat;

import com.fenriro.sdk.core.MediaEncodingCompletedListener;
import com.fenriro.sdk.core.encoding.AudioEncodeData;
import com.fenriro.sdk.core.encoding.AudioEncoderThreadFactory;
import com.fenriro.sdk.core.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.WindowSurface;
import com.fenriro.sdk.export.data.ExportParams;
import com.fenriro.sdk.ve.processing.EncodingErrorListener;

import java.io.IOException;

class EncodingBundle {

    private final WindowSurface mInputSurface;
    private final MediaMuxerWrapper mMedia;
    private EncodingErrorListener mErrorListener;

    EncodingBundle(String filePath, AudioEncoderThreadFactory videoEncoderThreadFactoryProvider, AudioEncodeData audioEncodeData, EglCore eglCore, MediaFormat videoFormat, final ExportParams params, final MediaEncodingCompletedListener audioEncodingCompletedListener) throws Exception {
        // A successful completion is forwarded only for the file whose path equals the extra audio
        // source's path; other files that complete without error are ignored.
        MediaEncodingCompletedListener listener = (file, e) -> {
            if (e == null) {
                if (file.getAbsolutePath().equals(audioEncodeData.getExtraAudioSourceUri().getPath())) {
                    audioEncodingCompletedListener.onMediaEncodingCompleted(file, null);
                }
            } else {
                // The field is read once into a local, so the null check and the call use the same
                // listener even if setErrorListener or finish changes it in between.
                EncodingErrorListener errorListener = mErrorListener;
                if (errorListener != null) {
                    errorListener.onEncodingErrorOccurred(e);
                }
            }
        };
        try {
            MediaMuxerWrapper muxer = new MediaMuxerWrapper(listener, null, videoEncoderThreadFactoryProvider,
                    filePath, audioEncodeData, null,
                    0, 1.0f, videoFormat, params.getSize(), params.getUseHevcIfPossible());
            muxer.prepare();

            mMedia = muxer;
        } catch (IOException e) {
            e.printStackTrace();
            eglCore.release();
            throw new IOException();
        }

        mInputSurface = new WindowSurface(eglCore, mMedia.getInputSurface(), true);
        mMedia.startRecording();
        mInputSurface.makeCurrent();

    }

    void setErrorListener(EncodingErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    void makeSurfaceCurrent() {
        mInputSurface.makeCurrent();
    }

    void encodeFrame(long time) {
        mInputSurface.setPresentationTime(time);
        mInputSurface.swapBuffers();
        try {
            mMedia.frameAvailableSoon();
        } catch (IllegalStateException e) {
            mMedia.onVideoEncodingFailed();
            EncodingErrorListener errorListener = mErrorListener;
            if (errorListener != null) {
                errorListener.onEncodingErrorOccurred(e);
            }
        }
    }

    /**
     * The listener is cleared first so that shutdown errors are not reported. Audio is awaited,
     * recording is stopped and finished, and only then is the surface released.
     */
    public void finish() {
        mErrorListener = null;
        mMedia.waitForAudioFinished();
        mMedia.stopRecording();
        mMedia.waitForFinish();
        mInputSurface.release();
    }
}
