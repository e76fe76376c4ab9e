package com.fenriro.sdk.core.effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Animation setting configurator
 */
public class BNBValuesAnimatorParameters {
    /**
     * 8 bytes for a long and 4 bytes for an int.
     */
    private static final int SIZE_OF_LONG = Long.SIZE / Byte.SIZE;
    private static final int SIZE_OF_INT = Integer.SIZE / Byte.SIZE;

    private final ByteBuffer mBuffer;

    public ByteBuffer getPacked() {
        return mBuffer;
    }

    /**
     * Construct animation parameters
     * @param durationInMilliseconds explicit duration; may NOT be in case of N repeats
     * @param initialDelayInMilliseconds time of the first change
     * @param delayInMilliseconds time between changes
     * @param delayRandomizerInMilliseconds random value added to delayMilliseconds
     * @param repeatsCount number after which stop changing
     * @param reverseOnRepeat flag indicates to reverse starting values on repeat
     */
    public BNBValuesAnimatorParameters(long durationInMilliseconds,
                                       long initialDelayInMilliseconds,
                                       long delayInMilliseconds,
                                       long delayRandomizerInMilliseconds,
                                       int repeatsCount,
                                       boolean reverseOnRepeat) {
        // Four longs then two ints make 4*8 + 2*4 = 40 bytes in native byte order. The order of
        // the puts below defines the layout.
        mBuffer = ByteBuffer.allocateDirect(SIZE_OF_LONG * 4 + SIZE_OF_INT * 2)
                .order(ByteOrder.nativeOrder());
        mBuffer.putLong(durationInMilliseconds);
        mBuffer.putLong(initialDelayInMilliseconds);
        mBuffer.putLong(delayInMilliseconds);
        mBuffer.putLong(delayRandomizerInMilliseconds);
        mBuffer.putInt(repeatsCount);
        mBuffer.putInt(reverseOnRepeat ? 1 : 0);
        ((Buffer) mBuffer).rewind();
    }
}
