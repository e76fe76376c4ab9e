/*
 * Players and decoders push PCM holders from their own threads into one blocking queue per
 * non-microphone source, keyed by that source's id. The encoder thread is the only reader: it
 * drains those queues while building each chunk it hands to the Encoder.
 * EncoderAudioSenderThreadFactory starts one EncoderThreadAudio, which creates its own sender, so
 * producers must send to getAudioSender. requestStop only raises a flag. The microphone loop then
 * ends after its current chunk, and the sent-audio loop ends once the first source's queue runs
 * dry; onAudioEncodingFinished follows in either case.
 */
package com.fenriro.sdk.core.encoding;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.ParcelUuid;
import android.util.Log;

import com.fenriro.sdk.core.domain.Rational;
import com.fenriro.sdk.core.media.AudioSamplesHolder;
import com.fenriro.sdk.core.media.RecordingParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes the audio that players and decoders send to a recording, one queue per source, for its
 * {@link EncoderThreadAudio}.
 */
public class EncoderHandlerThreadAudio implements AudioDataSender {

    private static final String TAG = "EncoderThreadAudio";

    /**
     * Insertion order follows the source list, and in encodeSent the first entry becomes the
     * master that sets timing.
     */
    private final Map<ParcelUuid, Source> mSources = new LinkedHashMap<>();

    private EncoderHandlerThreadAudio(final List<AudioEncodeSourceParams> sources) {
        for (final AudioEncodeSourceParams params : sources) {
            // Microphone sources get no queue because the thread records them itself; a list
            // holding only a microphone leaves the map empty.
            if (!params.isMicUsed()) {
                mSources.put(params.getId(), new Source());
            }
        }
    }

    /**
     * Samples of a source that is not part of the recording are dropped.
     */
    @Override
    public void sendAudioData(final ParcelUuid uuid, final AudioSamplesHolder audioSamplesHolder) {
        final Source source = mSources.get(uuid);
        if (source == null) {
            Log.w(TAG, "Audio of unknown source " + uuid + " is dropped");
            return;
        }
        // The queue is unbounded and thread-safe, so senders don't block here; holders wait until
        // the encoder thread polls them.
        source.mQueue.add(audioSamplesHolder);
    }

    /**
     * Mixes the recording's sources into one PCM stream and encodes it. With a microphone the
     * microphone sets the pace and the time stamps, and the sent sources are mixed under it at
     * {@link #sBackgroundVolume}. Without one the first sent source does, and the others are mixed
     * in at full volume. Audio of the other sources is mixed by byte position, not by time stamp.
     */
    public static class EncoderThreadAudio extends AudioEncoderThread {

        /**
         * Volume of the sent sources (the picture-in-picture video) under the microphone.
         */
        public static volatile float sBackgroundVolume = 1f;

        private static final int MIC_CHUNK_MS = 20;
        private static final long POLL_TIMEOUT_MS = 20;

        private final EncoderHandlerThreadAudio mSender;
        private final AudioEncodeSourceParams.Mic mMic;
        /**
         * Volatile because requestStop runs on another thread while the loops below read the flag
         * on this one.
         */
        private volatile boolean mStopRequested = false;

        EncoderThreadAudio(final List<AudioEncodeSourceParams> sources,
                           final Encoder encoder,
                           final EncoderListener listener) {
            super(TAG, encoder, listener);
            mSender = new EncoderHandlerThreadAudio(sources);
            AudioEncodeSourceParams.Mic mic = null;
            // If several microphone sources are listed, the last one wins.
            for (final AudioEncodeSourceParams params : sources) {
                if (params.isMicUsed()) {
                    mic = (AudioEncodeSourceParams.Mic) params;
                }
            }
            mMic = mic;
        }

        @Override
        public AudioDataSender getAudioSender() {
            return mSender;
        }

        @Override
        public void requestStop() {
            // A flag instead of the base interrupt, so each loop ends at a point of its own
            // choosing.
            mStopRequested = true;
        }

        @Override
        public void run() {
            try {
                if (mMic != null) {
                    recordMic();
                } else if (!mSender.mSources.isEmpty()) {
                    encodeSent();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Audio encoding failed", e);
            } finally {
                // Runs after a RuntimeException too, and when there was neither a microphone nor a
                // sent source, so the listener hears the end in each case.
                mListener.onAudioEncodingFinished();
            }
        }

        private void encodeSent() {
            final List<Source> sources = new ArrayList<>(mSender.mSources.values());
            // The master's holders set the chunk size and time stamps; each other source fills
            // that many bytes from its own queue.
            final Source master = sources.remove(0);
            while (true) {
                final AudioSamplesHolder holder;
                try {
                    holder = master.mQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (holder == null) {
                    // An empty poll ends the loop only after a stop request, so audio still queued
                    // for the master is encoded first.
                    if (mStopRequested) {
                        break;
                    }
                    continue;
                }
                final ByteBuffer source = holder.getBuffer();
                // mixInto writes into the chunk, so mixing happens on a copy; duplicate() leaves
                // the holder buffer's position untouched.
                final ByteBuffer chunk = ByteBuffer.allocateDirect(source.remaining()).order(ByteOrder.nativeOrder());
                chunk.put(source.duplicate()).flip();
                final long presentationTimeUs = toMicros(holder);

                for (final Source other : sources) {
                    other.mixInto(chunk, 1f);
                }
                mEncoder.encode(chunk, presentationTimeUs);
            }
        }

        @SuppressLint("MissingPermission")
        private void recordMic() {
            // Twenty milliseconds per chunk: at 48 kHz stereo 16-bit, one millisecond is 192 bytes
            // and a chunk 3 840.
            final int chunkSize = RecordingParams.getOneMilliSizeBytes() * MIC_CHUNK_MS;
            final int minBufferSize = AudioRecord.getMinBufferSize(RecordingParams.getAudioSampleRate(),
                    RecordingParams.getChannelConfig(), RecordingParams.getAudioFormatEncoding());
            // Voice communication is the source when echo cancelling is asked for; the buffer
            // holds at least four chunks, or the device minimum if larger.
            AudioRecord record = new AudioRecord(
                    mMic.isEchoCancelerEnabled()
                            ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                            : MediaRecorder.AudioSource.CAMCORDER,
                    RecordingParams.getAudioSampleRate(),
                    RecordingParams.getChannelConfig(),
                    RecordingParams.getAudioFormatEncoding(),
                    Math.max(minBufferSize, 4 * chunkSize));
            AcousticEchoCanceler echoCanceler = null;
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                if (mMic.isEchoCancelerEnabled() && AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
                    // create can return null even when the effect is reported available.
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(true);
                    }
                }
                record.startRecording();
            } else {
                // Without the permission or the device, silence keeps the recording going.
                Log.w(TAG, "Cannot record the microphone, silence is recorded instead");
                record.release();
                record = null;
            }

            try {
                while (!mStopRequested) {
                    // A new direct buffer is zero-filled, which is the silence encoded when there
                    // is no AudioRecord.
                    final ByteBuffer chunk = ByteBuffer.allocateDirect(chunkSize).order(ByteOrder.nativeOrder());
                    int read = chunkSize;
                    if (record != null) {
                        // A blocking read, so the microphone paces the loop; without a record the
                        // sleep does.
                        read = record.read(chunk, chunkSize);
                        if (read <= 0) {
                            Log.w(TAG, "Microphone read failed: " + read);
                            // A failed read encodes nothing and the loop retries at once with a
                            // new chunk.
                            continue;
                        }
                    } else {
                        try {
                            Thread.sleep(MIC_CHUNK_MS);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    chunk.limit(read);
                    // The chunk ends now, so it started its own duration ago.
                    final long startUs = TimeUnit.NANOSECONDS.toMicros(System.nanoTime())
                            - RecordingParams.audioBufferPosition2TimeMicroSec(read);
                    for (final Source source : mSender.mSources.values()) {
                        // Read per chunk, so a volume change takes effect from the next one; the
                        // field is static and shared by every recording.
                        source.mixInto(chunk, sBackgroundVolume);
                    }
                    mEncoder.encode(chunk, startUs);
                }
            } finally {
                if (record != null) {
                    record.stop();
                    record.release();
                }
                if (echoCanceler != null) {
                    echoCanceler.release();
                }
            }
        }
    }

    private static long toMicros(final AudioSamplesHolder holder) {
        final Rational timestampSec = holder.getTimestampSec();
        // Multiplying before dividing keeps fractions: 1/3 s gives 333 333 µs and 3/2 s gives 1
        // 500 000 µs.
        return timestampSec.getNumerator() * TimeUnit.SECONDS.toMicros(1) / timestampSec.getDenominator();
    }

    /**
     * Queue of one sent source, and the rest of the buffer being mixed.
     */
    private static final class Source {
        private final BlockingQueue<AudioSamplesHolder> mQueue = new LinkedBlockingQueue<>();
        /**
         * The part of a holder left over from the previous chunk; only the encoder thread touches
         * it, while the queue is what crosses threads.
         */
        private ByteBuffer mCurrentBuffer;

        /**
         * Adds as much queued audio as is at hand, up to the chunk's length, to the 16-bit samples
         * of the chunk, scaled by volume and clipped. Does not move the chunk's position.
         */
        void mixInto(final ByteBuffer chunk, final float volume) {
            // duplicate() doesn't keep the byte order, so native order is set again; the view
            // spans the chunk from its position to its limit.
            final ShortBuffer out = chunk.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
            while (out.hasRemaining()) {
                if (mCurrentBuffer == null || !mCurrentBuffer.hasRemaining()) {
                    final AudioSamplesHolder next = mQueue.poll();
                    if (next == null) {
                        // With nothing queued, the rest of the chunk keeps its own samples, and
                        // the next chunk resumes from the next holder.
                        mCurrentBuffer = null;
                        return;
                    }
                    // A duplicate, so reading moves its own position and not the holder's.
                    mCurrentBuffer = next.getBuffer().duplicate().order(ByteOrder.nativeOrder());
                }
                while (out.hasRemaining() && mCurrentBuffer.remaining() >= 2) {
                    final int position = out.position();
                    // For example, 30 000 plus 0.5 × 10 000 is 35 000, which is clipped to 32 767.
                    final int mixed = Math.round(out.get(position) + volume * mCurrentBuffer.getShort());
                    out.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed)));
                }
                if (mCurrentBuffer.remaining() < 2) {
                    // A trailing odd byte can't form a sample; skipping it lets the next holder be
                    // polled.
                    mCurrentBuffer.position(mCurrentBuffer.limit());
                }
            }
        }
    }
}
