/*
 * Writes 16-bit PCM audio to a WAV file made of a 44-byte little-endian header followed by the
 * sample bytes. Callers can pass a raw byte array, a ByteBuffer, or a list of chunks. For the
 * list, makeWav first places the chunks into a buffer sized by the duration, starting at the
 * offset of the start time. Every path ends in the private byte-array writeWav, which logs and
 * returns false on an IOException instead of throwing.
 */
package com.fenriro.sdk.ve.media;

import android.util.Log;

import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.ve.ext.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public final class WavWriter {

    private static final String TAG = "WavWriter";

    /**
     * Rewinds so that the whole buffer up to its limit is written whatever its position. It
     * rewinds again afterwards, which leaves the position at 0 rather than where it was.
     */
    public static boolean writeWav(File wavFile, int numChannels, int sampleRate, ByteBuffer buffer) {
        buffer.rewind();
        byte[] audioData = new byte[buffer.remaining()];
        buffer.get(audioData);
        buffer.rewind();
        return writeWav(wavFile, numChannels, sampleRate, audioData);
    }

    private static boolean writeWav(File wavFile, int numChannels, int sampleRate, byte[] audioData) {
        int mAudioSamplesLength = audioData.length;
        try {
            // Two bytes per sample for each channel, so stereo gives 4.
            short mBlockAlign = (short) ((int) (numChannels * 16 / 8));
            short mBitsPerSample = 16;

            int SUB_CHUNK_SIZE = 16;
            short AUDIO_FORMAT = 1;
            BufferedOutputStream outFile = new BufferedOutputStream(
                    new FileOutputStream(wavFile)
            );
            DataOutputStream out = new DataOutputStream(outFile);
            try {

            // calculate WAV header data, data size rounded down to whole blocks
            int audioSamplesLengthContainer = mAudioSamplesLength / mBlockAlign * mBlockAlign;
            // The 36 counts the WAVE tag, the 24-byte fmt chunk and the 8-byte data header, all of
            // which follow the RIFF size field.
            int mAudioChunkSize = audioSamplesLengthContainer + 36;
            int mAudioSubChunk2Size = audioSamplesLengthContainer;

            // WAV header
            //RIFF
            out.writeBytes("RIFF");
            // Fields go through the helper byte arrays because DataOutputStream.writeInt writes
            // big-endian, while WAV needs little-endian.
            out.write(intToByteArray(mAudioChunkSize), 0, 4);
            //WAVE
            out.writeBytes("WAVE");
            //fmt
            out.writeBytes("fmt ");
            //fmt chunk size
            out.write(intToByteArray(SUB_CHUNK_SIZE), 0, 4);
            //1 for PCM
            out.write(shortToByteArray(AUDIO_FORMAT), 0, 2);
            //number of channels
            out.write(shortToByteArray((short) numChannels), 0, 2);
            //sample rate
            out.write(intToByteArray(sampleRate), 0, 4);
            //byte rate
            out.write(intToByteArray(sampleRate * mBlockAlign), 0, 4);
            //block align
            out.write(shortToByteArray(mBlockAlign), 0, 2);
            //bits per sample
            out.write(shortToByteArray(mBitsPerSample), 0, 2);
            //Subchunk data
            out.writeBytes("data");
            //number of bytes in the data section
            out.write(intToByteArray(mAudioSubChunk2Size), 0, 4);

            // For 10 bytes of stereo data only 8 are written, which drops the partial trailing
            // frame so that the size fields match.
            out.write(audioData, 0, audioSamplesLengthContainer);

            out.flush();
            return true;
            } finally {
                // Closing the DataOutputStream also closes the wrapped streams, so the file is
                // released even when a write throws.
                out.close();
            }
        } catch (final IOException ex) {
            Log.e(TAG, " ERROR = " + ex.getMessage());
            return false;
        }
    }

    /**
     * Возвращает байтовое представление данного short в little-endian формате.
     *
     * @param data Данное в виде short-числа.
     * @return byte[2]
     */
    private static byte[] shortToByteArray(short data) {
        // The short is widened with sign extension before the shift, and the mask keeps only the
        // wanted byte.
        return new byte[]{(byte) (data & 0xff), (byte) ((data >>> 8) & 0xff)};
    }

    public static boolean makeWav(
            final File wavFile,
            final byte[] audioDataContainer,
            final int numChannels,
            final int sampleRateValue
    ) {
        return writeWav(
                wavFile,
                numChannels,
                sampleRateValue,
                audioDataContainer
        );
    }

    public static boolean makeWav(
            final File wavFile,
            final List<byte[]> pcmChunks,
            final int numChannels,
            final int sampleRateValue,
            final long startTimeNano,
            final long durationTimeNano
    ) {

        final ByteBuffer buffer = TimeUtils.allocateAudioBuffer(
                durationTimeNano,
                numChannels,
                sampleRateValue
        );
        // The chunks are laid in from the start time's position. Bytes before it stay as allocated
        // and are still written, because writeWav rewinds.
        buffer.position(
                TimeUtils.audioTimeSec2BufferPosition(
                        CoreTimeUtils.nano2sec(startTimeNano),
                        numChannels,
                        sampleRateValue
                )
        );

        for (int groupId = 0; groupId < pcmChunks.size(); groupId++) {
            final byte[] chunkContent = pcmChunks.get(groupId);
            if (buffer.remaining() >= chunkContent.length) {
                buffer.put(chunkContent);
                continue;
            }

            // This is reached only when the chunk is larger than the space left, so it fills the
            // buffer exactly. Every later non-empty chunk is then dropped.
            final int remainLength = Math.min(buffer.remaining(), chunkContent.length);
            for (int offset = 0; offset < remainLength; offset++) {
                buffer.put(chunkContent[offset]);
            }
        }

        return writeWav(
                wavFile,
                numChannels,
                sampleRateValue,
                buffer
        );
    }

    /**
     * Возвращает байтовое представление данного int в little-endian формате.
     *
     * @param data Данное в виде int-числа.
     * @return byte[4]
     */
    private static byte[] intToByteArray(int data) {
        return new byte[]{(byte) (data & 0xff), (byte) ((data >> 8) & 0xff), (byte) ((data >> 16) & 0xff), (byte) ((data >> 24) & 0xff)};
    }
}
