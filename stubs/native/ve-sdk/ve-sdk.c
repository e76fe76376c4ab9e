/*
 * Stand-in for the video engine's native library (libnative-ve-sdk), which can't be had. It does
 * the pixel work for real: DecodeParams.convertYUV2Bitmap turns a decoded YUV 4:2:0 frame (planar
 * I420 for COLOR_FormatYUV420Planar, otherwise semi-planar Y + UV) laid out at container size into
 * the bitmap's ARGB pixels, turned by the final rotation (clockwise) and taking every scaleFactor-th
 * sample, with BT.601 studio-range colours. The pixels reach the bitmap through Bitmap.setPixels.
 * ThumbCollectorThread and VideoPlayerThread only load the library.
 */
#include <jni.h>
#include <stdlib.h>

#define COLOR_FormatYUV420Planar 19

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

JNIEXPORT void JNICALL
Java_com_fenriro_sdk_ve_media_DecodeParams_convertYUV2Bitmap(JNIEnv *env, jclass clazz,
        jint colorFormat, jint containerWidth, jint containerHeight, jint finalRotation,
        jint resultWidth, jint resultHeight, jint scaleFactor, jobject bytes, jobject resultBitmap) {
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, bytes);
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    if (src == NULL) {
        jclass bufferClass = (*env)->GetObjectClass(env, bytes);
        jmethodID arrayMethod = (*env)->GetMethodID(env, bufferClass, "array", "()[B");
        array = (jbyteArray) (*env)->CallObjectMethod(env, bytes, arrayMethod);
        if (array == NULL || (*env)->ExceptionCheck(env)) return;
        elements = (*env)->GetByteArrayElements(env, array, NULL);
        src = (const unsigned char *) elements;
    }
    int swap = finalRotation == 90 || finalRotation == 270;
    int srcW = (swap ? resultHeight : resultWidth) * scaleFactor;
    int srcH = (swap ? resultWidth : resultHeight) * scaleFactor;
    int w = containerWidth, h = containerHeight;
    const unsigned char *yPlane = src;
    const unsigned char *uvPlane = src + w * h;
    jint *pixels = malloc(sizeof(jint) * resultWidth * resultHeight);
    for (int oy = 0; oy < resultHeight; oy++) {
        for (int ox = 0; ox < resultWidth; ox++) {
            int rx = ox * scaleFactor, ry = oy * scaleFactor, sx, sy;
            switch (finalRotation) {
                case 90: sx = ry; sy = srcH - 1 - rx; break;
                case 180: sx = srcW - 1 - rx; sy = srcH - 1 - ry; break;
                case 270: sx = srcW - 1 - ry; sy = rx; break;
                default: sx = rx; sy = ry; break;
            }
            if (sx < 0) sx = 0;
            if (sy < 0) sy = 0;
            if (sx >= w) sx = w - 1;
            if (sy >= h) sy = h - 1;
            int y = yPlane[sy * w + sx], u, v;
            if (colorFormat == COLOR_FormatYUV420Planar) {
                int i = (sy / 2) * (w / 2) + sx / 2;
                u = uvPlane[i];
                v = uvPlane[(w / 2) * (h / 2) + i];
            } else {
                int i = (sy / 2) * w + (sx / 2) * 2;
                u = uvPlane[i];
                v = uvPlane[i + 1];
            }
            int c = 298 * (y - 16), d = u - 128, e = v - 128;
            int r = clamp((c + 409 * e + 128) >> 8);
            int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
            int b = clamp((c + 516 * d + 128) >> 8);
            pixels[oy * resultWidth + ox] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
        }
    }
    if (elements != NULL) (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    jint count = resultWidth * resultHeight;
    jintArray out = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, out, 0, count, pixels);
    free(pixels);
    jclass bitmapClass = (*env)->GetObjectClass(env, resultBitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, resultBitmap, setPixels, out, 0, resultWidth, 0, 0, resultWidth, resultHeight);
}
