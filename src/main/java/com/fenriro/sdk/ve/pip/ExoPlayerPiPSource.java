/*
 * Plays a list of media URIs through ExoPlayer as one concatenated playlist. Video frames go into
 * an external GL texture through a SurfaceTexture, and decoded PCM audio is forwarded to an
 * AudioDataSender with a running timestamp. init builds the GLDrawBundle and the player, or resets
 * the frame state, and applies any inputs stored while no player existed. input applies a list at
 * once when a player exists and otherwise stores it. release puts the last applied list back as
 * pending, so the next init replays it. update yields draw data only after a frame has arrived and
 * the video size is known.
 */
package com.fenriro.sdk.ve.pip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.fenriro.sdk.core.domain.Rational;
import com.fenriro.sdk.core.encoding.AudioDataSender;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.media.RecordingParams;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.core.media.SimpleAudioSamplesHolder;
import com.fenriro.sdk.core.pip.PictureInPictureDrawData;
import com.fenriro.sdk.core.pip.PictureInPictureSource;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ExoPlayerPiPSource implements PictureInPictureSource {

    public static final String TAG = "ExoPlayerPiPSource";

    private final Context mContext;
    /**
     * Its id tags every audio chunk sent. getAudioEncodeParams exposes it only while the current
     * audio format passes the check in flush.
     */
    private final AudioEncodeSourceParams mAudioEncodeSourceParams = new AudioEncodeSourceParams.BufferAudio();

    private GLDrawBundle mGLDrawBundle;
    private ExoPlayer mPlayerVideo;
    private boolean mShouldSendAudio = false;
    /**
     * Inputs waiting for a player. This starts as an empty list, so the first init installs an
     * empty playlist; null means nothing is pending.
     */
    private List<PictureInPictureSourceParams> mInputs = Collections.emptyList();
    /**
     * Last list handed to the player; release copies it back into mInputs.
     */
    private List<PictureInPictureSourceParams> mAppliedInputs;
    private AudioDataSender mAudioDataSender;
    /**
     * Timestamp in nanoseconds of the next audio chunk; play sets it, and each chunk sent advances
     * it by that chunk's duration.
     */
    private long mTimeNs;

    public ExoPlayerPiPSource(Context context) {
        mContext = context;
    }

    @Override
    public void init() {
        // After release mGLDrawBundle is null and is rebuilt; on a repeated init the existing
        // bundle only clears its first-frame flag.
        if (mGLDrawBundle == null) {
            mGLDrawBundle = new GLDrawBundle();
        } else {
            mGLDrawBundle.reset();
        }

        // The player and its audio tap are built only when absent, that is on the first init or
        // after release.
        if (mPlayerVideo == null) {
            final AudioListenerRendererFactory audioListenerRendererFactory = new AudioListenerRendererFactory(
                    mContext,
                    new TeeAudioProcessor.AudioBufferSink() {
                        // Assumed stereo until flush reports the real channel count.
                        private int mChannelCount = 2;

                        @Override
                        public void flush(int sampleRateHz, int channelCount, int encoding) {
                            Log.d(TAG, "flush " + sampleRateHz + " " + channelCount + " " + encoding);
                            // Audio is forwarded only for 16-bit PCM at the recording sample rate.
                            // Any other encoding or rate turns sending off, and
                            // getAudioEncodeParams then returns null.
                            mShouldSendAudio = encoding == AudioFormat.ENCODING_PCM_16BIT
                                    && sampleRateHz == RecordingParams.getAudioSampleRate();
                            mChannelCount = channelCount;
                        }

                        @Override
                        public void handleBuffer(ByteBuffer buffer) {
                            // Every buffer is passed on; sendAudioData drops it when the format
                            // check failed or no sender is set yet.
                            sendAudioData(buffer, mChannelCount);
                        }
                    }
            );

            mPlayerVideo = new ExoPlayer.Builder(
                    mContext,
                    audioListenerRendererFactory
            ).setTrackSelector(
                    new DefaultTrackSelector(
                            mContext,
                            new AdaptiveTrackSelection.Factory()
                    )
            ).build();
            // Routes video into the bundle's Surface and hooks size changes; this is done once per
            // player.
            mGLDrawBundle.setupPlayer(mPlayerVideo);
        }

        // Applies inputs stored before the player existed, then nulls mInputs to mark them
        // consumed.
        List<PictureInPictureSourceParams> inputs = mInputs;
        if (inputs != null) {
            mPlayerVideo.setMediaSource(getMediaSource(inputs));
            mPlayerVideo.setVolume(getMediaSourceVolume(inputs));
            mPlayerVideo.prepare();
            mAppliedInputs = inputs;
            mInputs = null;
        }
    }

    @Override
    public boolean isReadyToPlay() {
        return true;
    }

    @Override
    public void prepareToPlay() {

    }

    @Override
    public void play(AudioDataSender dataSender, long timeBaseNs) {
        // The sender and time base are stored even when no player exists, so audio starts from
        // timeBaseNs once playback runs.
        mAudioDataSender = dataSender;
        mTimeNs = timeBaseNs;

        if (mPlayerVideo != null) {
            List<PictureInPictureSourceParams> inputs = mInputs;
            if (inputs != null) {
                mPlayerVideo.setMediaSource(getMediaSource(inputs));
                mPlayerVideo.setVolume(getMediaSourceVolume(inputs));
                mPlayerVideo.prepare();
                mAppliedInputs = inputs;
                mInputs = null;
            }

            mPlayerVideo.setPlayWhenReady(true);
        }
    }

    @Override
    public void input(List<PictureInPictureSourceParams> inputs) {
        // A null list throws NullPointerException. An empty list is accepted and gives an empty
        // playlist at volume 1.
        Objects.requireNonNull(inputs);

        if (mPlayerVideo != null) {
            mPlayerVideo.setMediaSource(getMediaSource(inputs));
            mPlayerVideo.setVolume(getMediaSourceVolume(inputs));
            mPlayerVideo.prepare();
            mAppliedInputs = inputs;
        } else {
            // Kept until init creates a player.
            mInputs = inputs;
        }
    }

    @Override
    public void onUpdateFinished() {

    }

    @Override
    public void stop() {
        if (mPlayerVideo != null) {
            // Pauses without resetting position, so a later play resumes from the same point.
            mPlayerVideo.pause();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (mPlayerVideo != null) {
            // The position wraps around the playlist duration. For example, with a 10000 ms
            // duration, seekTo(25000) lands at 5000.
            mPlayerVideo.seekTo(positionMs % mPlayerVideo.getDuration());
        }
    }

    /**
     * One ProgressiveMediaSource is built per input URI, kept in list order. The true flag makes
     * the concatenation atomic, so the player treats the whole list as a single item, and its
     * duration and seeks span all entries.
     */
    private ConcatenatingMediaSource getMediaSource(List<PictureInPictureSourceParams> inputs) {

        // Produces DataSource instances through which media data is loaded.
        final DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "fenriro"));

        // Creates the MediaSource instances representing the media to be played.
        final ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(
                true,
                new MediaSource[0]
        );

        for (PictureInPictureSourceParams item : inputs) {
            final MediaSource mediaSource = mediaSourceFactory.createMediaSource(
                    MediaItem.fromUri(item.getUri())
            );
            concatenatingMediaSource.addMediaSource(mediaSource);
        }

        return concatenatingMediaSource;
    }

    /**
     * Only the first input's volume is used, clamped to [0, 1]: 1.5 becomes 1 and -0.2 becomes 0.
     * An empty list gives 1.
     */
    private float getMediaSourceVolume(List<PictureInPictureSourceParams> inputs) {
        return inputs.size() != 0
                ? Math.max(0f, Math.min(1f, inputs.get(0).getPlaybackVolume()))
                : 1f;
    }

    @Override
    public PictureInPictureDrawData update(long timestampNs) {
        // Null before init, after release, and until both a first frame and a video size have been
        // seen.
        return mGLDrawBundle != null
                ? mGLDrawBundle.mDrawData
                : null;
    }

    @Override
    public PiPParamsSourceType getType() {
        return PiPParamsSourceType.EXTRA;
    }

    @Override
    public AudioEncodeSourceParams getAudioEncodeParams() {
        return mShouldSendAudio
                ? mAudioEncodeSourceParams
                : null;
    }

    @Override
    public void release() {
        // Releasing the player moves the applied list back to pending so a later init restores the
        // same playlist. If no player existed, mInputs is left as is.
        if (mGLDrawBundle != null) {
            mGLDrawBundle.release();
        }

        if (mPlayerVideo != null) {
            mPlayerVideo.release();
            mInputs = mAppliedInputs;
        }

        mGLDrawBundle = null;
        mPlayerVideo = null;
    }

    /**
     * Sends a stereo copy of the buffer stamped at mTimeNs, expressed as nanoseconds over one
     * second in nanoseconds, then advances mTimeNs.
     */
    public void sendAudioData(final ByteBuffer pcmInputBuffer, final int channelCount) {
        if (mAudioDataSender != null && mShouldSendAudio) {
            final ByteBuffer audioByteBuffer = getAudioBuffer(pcmInputBuffer, channelCount);
            mAudioDataSender.sendAudioData(
                mAudioEncodeSourceParams.getId(),
                new SimpleAudioSamplesHolder(
                    new Rational(mTimeNs, CoreTimeUtils.second2nano(1.0)),
                    audioByteBuffer
                )
            );
            // The duration comes from the byte length of the copy, not the input. A mono input is
            // doubled first, so it counts as stereo bytes.
            final long sentDurationNs = RecordingParams.audioBufferPosition2TimeNanoSec(audioByteBuffer.limit());
            mTimeNs += sentDurationNs;
        }
    }

    /**
     * Duplicate mono data on dual channel.
     *
     * @param pcmInputBuffer 16bit pcm data
     */
    private ByteBuffer getAudioBuffer(final ByteBuffer pcmInputBuffer, final int channelCount) {
        // Any channelCount other than 2 is handled as mono. Each 16-bit sample is written twice,
        // so 4 input bytes become 8 output bytes.
        ByteBuffer audioByteBuffer;
        // Reads from the start of the buffer whatever its current position.
        pcmInputBuffer.rewind();
        if (channelCount == 2) {
            // create duplicate buffer
            audioByteBuffer = ByteBuffer.allocateDirect(pcmInputBuffer.limit());
            audioByteBuffer.put(pcmInputBuffer);
        } else {
            // create new buffer
            audioByteBuffer = ByteBuffer.allocateDirect(pcmInputBuffer.limit() * 2);

            while (pcmInputBuffer.hasRemaining()) {
                final short pcm = pcmInputBuffer.getShort();
                // copy sample twice
                audioByteBuffer.putShort(pcm);
                audioByteBuffer.putShort(pcm);
            }
        }
        // Both buffers are rewound, so the consumer reads the copy from its start and the input's
        // position is back at zero.
        audioByteBuffer.order(ByteOrder.nativeOrder());
        audioByteBuffer.rewind();
        pcmInputBuffer.rewind();
        return audioByteBuffer;
    }

    /**
     * Owns the external texture, the SurfaceTexture wrapping it and the Surface the player renders
     * into. It builds PictureInPictureDrawData once both a frame and a size are known.
     */
    private static class GLDrawBundle implements ReleasableObject {

        /**
         * Transform matrix filled from the SurfaceTexture on each frame; it is the identity until
         * the first frame arrives.
         */
        private final float[] mTextureMatrix = new float[16];
        private final int mTextureID = BnBGLUtils.createExternalTextureObject();
        private final SurfaceTexture mSurfaceTexture = new SurfaceTexture(mTextureID);
        private final Surface mVideoSurface = new Surface(mSurfaceTexture);

        private Size mVideoSize;
        private boolean mWasFirstFrame;
        private PictureInPictureDrawData mDrawData;

        private GLDrawBundle() {
            Matrix.setIdentityM(mTextureMatrix, 0);
            // The first frame sets the flag and tries to build draw data. Every frame then latches
            // the new image into the texture and refreshes the transform matrix.
            mSurfaceTexture.setOnFrameAvailableListener((SurfaceTexture st) -> {
                if (!mWasFirstFrame) {
                    mWasFirstFrame = true;
                    computeDrawData();
                }

                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTextureMatrix);
            });
            BnBGLUtils.checkGlError("Create GLDrawBundle");
        }

        public void reset() {
            // Only the flag is cleared; previously built draw data stays in place.
            mWasFirstFrame = false;
        }

        public void setupPlayer(ExoPlayer playerVideo) {
            playerVideo.setVideoSurface(mVideoSurface);
            playerVideo.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // Resizes the SurfaceTexture buffer to the video size. Draw data needs both a
                    // first frame and a size, so whichever of the two events comes last creates
                    // it.
                    mVideoSize = new Size(videoSize.width, videoSize.height);
                    mSurfaceTexture.setDefaultBufferSize(videoSize.width, videoSize.height);
                    computeDrawData();
                }
            });
        }

        @Override
        public void release() {
            if (mVideoSurface != null) {
                mVideoSurface.release();
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            // The texture is deleted after the Surface and SurfaceTexture that wrap it are
            // released.
            GLES20.glDeleteTextures(1, new int[]{mTextureID}, 0);
        }

        private void computeDrawData() {
            if (mWasFirstFrame && mVideoSize != null) {
                mDrawData = new PictureInPictureDrawData(
                        mTextureID,
                        true,
                        true,
                        mTextureMatrix,
                        mVideoSize.getWidth(),
                        mVideoSize.getHeight()
                );
            }
        }
    }
}
