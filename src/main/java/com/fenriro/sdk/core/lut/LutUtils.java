/*
 * Turns a bitmap that holds a color lookup table into a tightly packed byte buffer and supplies
 * the GLSL ES 3.00 shaders that apply such a table as a 3D texture. getLutSide checks that the
 * pixel count is the cube of a power-of-two side from 2 to 64 and that the side divides both
 * dimensions. packBitmapTo3ChBuffer drops the fourth byte of every pixel, and loadLUTTexture is a
 * native entry point that takes a buffer with a width and height. The fragment shader blends each
 * source color with its looked-up color.
 */
package com.fenriro.sdk.core.lut;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class LutUtils {
    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private LutUtils() {
        throw new AssertionError("Constructor invocation is not allowed!");
    }

    /**
     * The pixel count must equal side cubed, for example 256x16 = 4096 gives 16, and 512x512 =
     * 262144 gives 64, since both dimensions divide by the side.
     */
    public static int getLutSide(final int w, final int h) {
        int size = w * h;
        int lutSide = 0;
        switch (size) {
            case 8:
                lutSide = 2;
                break;
            case 64:
                lutSide = 4;
                break;
            case 512:
                lutSide = 8;
                break;
            case 4096:
                lutSide = 16;
                break;
            case 32768:
                lutSide = 32;
                break;
            case 262144:
                lutSide = 64;
                break;
            // Any other pixel count returns 0 here, before the modulo below could divide by zero.
            default:
                return lutSide;
        }
        // Example: 8x512 is also 4096 pixels, but 8 % 16 != 0, so the result is 0.
        if (w % lutSide != 0 || h % lutSide != 0) {
            lutSide = 0;
        }
        return lutSide;
    }

    /**
     * The loop counters are never used as indices: the loop just runs w*h times, so pixels keep
     * the bitmap's own memory order; with ARGB_8888 that order is R, G, B, A, so the alpha byte is
     * the one skipped.
     */
    public static ByteBuffer packBitmapTo3ChBuffer(Bitmap bm) {
        ByteBuffer packed;
        ByteBuffer raw;
        final int w = bm.getWidth();
        final int h = bm.getHeight();
        // Direct buffers live outside the Java heap, which lets JNI and GL calls read their
        // memory.
        packed = ByteBuffer.allocateDirect(w * h * 3);
        raw = ByteBuffer.allocateDirect(w * h * 4);
        bm.copyPixelsToBuffer(raw);
        // copyPixelsToBuffer leaves the position at the end, so reading must restart at byte 0.
        raw.rewind();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                packed.put(raw.get());
                packed.put(raw.get());
                packed.put(raw.get());
                raw.get();
            }
        }
        raw.rewind();
        // Without this rewind the caller would get a buffer positioned at its limit, with nothing
        // left to read.
        packed.rewind();
        return packed;
    }

    /**
     * Declared native, so its library must be loaded before the first call or the JVM throws
     * UnsatisfiedLinkError.
     */
    public static native int loadLUTTexture(ByteBuffer data, int width, int height);

    /**
     * Passes position straight through as clip-space coordinates, with no matrix, and forwards
     * texCoord to the fragment stage.
     */
    public static final String SHADER_VERTEX_LUT =
            "#version 300 es                             \n" +
                    "in vec3 position;                   \n" +
                    "in vec2 texCoord;                   \n" +
                    "out vec2 texCoordVarying;           \n" +
                    "void main()                         \n" +
                    "{                                   \n" +
                    "gl_Position = vec4(position, 1.0);  \n" +
                    "texCoordVarying = texCoord;         \n" +
                    "}                                   \n";

    /**
     * lut_sa.x scales and lut_sa.y offsets each RGB value before the 3D lookup, so x = 1, y = 0
     * maps colors straight onto [0,1] texture coordinates; intensityPercent works as a 0..1
     * fraction, for example 0.25 gives 0.75 * source + 0.25 * mapped, alpha included.
     */
    public static final String SHADER_FRAGMENT_LUT =
            "#version 300 es                                                                   \n" +
                    "precision mediump float;                                                          \n" +
                    "precision lowp sampler3D;                                                         \n" +
                    "                                                                                  \n" +
                    "uniform sampler3D tex_lut;                                                        \n" +
                    "uniform sampler2D iChannel0;                                                      \n" +
                    "                                                                                  \n" +
                    "uniform vec2 lut_sa;                                                              \n" +
                    "in vec2 texCoordVarying;                                                          \n" +
                    "layout(location = 0) out vec4 F;                                                  \n" +
                    "uniform float intensityPercent;                                                   \n" +
                    "                                                                                  \n" +
                    "void main() {                                                                     \n" +
                    "   vec4 srcColor = texture(iChannel0, texCoordVarying);                           \n" +
                    "   vec3 srcColorCoord = srcColor.rgb * lut_sa.x + lut_sa.y;                       \n" +
                    "   vec4 mappedColor = texture(tex_lut, srcColorCoord).rgba;                       \n" +
                    "   F = srcColor * (1.0 - intensityPercent) + mappedColor * intensityPercent;      \n" +
                    "}                                                                                 \n";
}
