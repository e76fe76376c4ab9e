/*
 * Stand-in for the native camera library (libnative-camera-sdk), which can't be had. It does the
 * byte work of Camera2 and RenderThread for real on tightly packed planes: I420 rotation by 90
 * degrees clockwise, RGBA to I420 and to interleaved UV / VU chroma (BT.601 studio range, chroma
 * from the mean of each 2x2 block), the U/V swap of devices with the YUV bug, and a colour LUT
 * (n x n slices of n x n, blue picks the slice, nearest sample, alpha kept).
 */
#include <jni.h>

/* The bytes of a direct buffer, or NULL with IllegalArgumentException thrown. */
static unsigned char *bytes_of(JNIEnv *env, jobject buffer, jlong *capacity) {
    unsigned char *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (p == NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae) (*env)->ThrowNew(env, iae, "a direct buffer is needed");
        return NULL;
    }
    *capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return p;
}

#define AT(p, cap, i) ((i) < (cap) ? (p)[i] : 0)
#define PUT(p, cap, i, val) do { if ((i) < (cap)) (p)[i] = (unsigned char) (val); } while (0)

/* One plane of w x h turned 90 degrees clockwise: the result is h wide and w high. */
static void rotate_plane(const unsigned char *src, jlong srcCap, unsigned char *dst, jlong dstCap,
                         jlong w, jlong h) {
    for (jlong row = 0; row < h; row++) {
        for (jlong col = 0; col < w; col++) {
            PUT(dst, dstCap, col * h + (h - 1 - row), AT(src, srcCap, row * w + col));
        }
    }
}

/* Camera2.rotate420: an I420 frame of width x height to one of height x width, 90 clockwise. */
JNIEXPORT void JNICALL
Java_com_fenriro_android_sdk_camera_Camera2_rotate420(
        JNIEnv *env, jclass clazz, jint width, jint height,
        jobject y, jobject u, jobject v, jobject newY, jobject newU, jobject newV) {
    jlong c[6];
    unsigned char *p[6];
    jobject b[6] = {y, u, v, newY, newU, newV};
    for (int i = 0; i < 6; i++) if (!(p[i] = bytes_of(env, b[i], &c[i]))) return;
    rotate_plane(p[0], c[0], p[3], c[3], width, height);
    rotate_plane(p[1], c[1], p[4], c[4], width / 2, height / 2);
    rotate_plane(p[2], c[2], p[5], c[5], width / 2, height / 2);
}

static int clamp(int x) { return x < 0 ? 0 : (x > 255 ? 255 : x); }
static int luma(int r, int g, int b) { return clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16); }
static int chroma_u(int r, int g, int b) { return clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); }
static int chroma_v(int r, int g, int b) { return clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); }

/* The mean R, G, B of the 2x2 block whose top-left pixel is (row, col). */
static void block_mean(const unsigned char *rgba, jlong cap, jlong rowStride, jlong row, jlong col,
                       int *r, int *g, int *b) {
    int sr = 0, sg = 0, sb = 0;
    for (jlong dy = 0; dy < 2; dy++) {
        for (jlong dx = 0; dx < 2; dx++) {
            jlong o = (row + dy) * rowStride + (col + dx) * 4;
            sr += AT(rgba, cap, o);
            sg += AT(rgba, cap, o + 1);
            sb += AT(rgba, cap, o + 2);
        }
    }
    *r = (sr + 2) / 4;
    *g = (sg + 2) / 4;
    *b = (sb + 2) / 4;
}

/* Camera2.setCameraRGBATo420: RGBA rows of rowStride bytes to Y, U and V planes (I420). */
JNIEXPORT void JNICALL
Java_com_fenriro_android_sdk_camera_Camera2_setCameraRGBATo420(
        JNIEnv *env, jclass clazz, jint width, jint height, jint rowStride,
        jobject rgbaBuffer, jobject yBuffer, jobject uBuffer, jobject vBuffer) {
    jlong rc, yc, uc, vc;
    unsigned char *rgba = bytes_of(env, rgbaBuffer, &rc), *py, *pu, *pv;
    if (!rgba || !(py = bytes_of(env, yBuffer, &yc)) || !(pu = bytes_of(env, uBuffer, &uc))
        || !(pv = bytes_of(env, vBuffer, &vc))) {
        return;
    }
    for (jlong row = 0; row < height; row++) {
        for (jlong col = 0; col < width; col++) {
            jlong o = row * rowStride + col * 4;
            PUT(py, yc, row * width + col,
                luma(AT(rgba, rc, o), AT(rgba, rc, o + 1), AT(rgba, rc, o + 2)));
        }
    }
    for (jlong row = 0; row < height / 2; row++) {
        for (jlong col = 0; col < width / 2; col++) {
            int r, g, b;
            block_mean(rgba, rc, rowStride, row * 2, col * 2, &r, &g, &b);
            PUT(pu, uc, row * (width / 2) + col, chroma_u(r, g, b));
            PUT(pv, vc, row * (width / 2) + col, chroma_v(r, g, b));
        }
    }
}

/* Camera2.setCameraRGBA2YUVBuffer: the chroma of an RGBA frame, interleaved U,V and V,U. */
JNIEXPORT void JNICALL
Java_com_fenriro_android_sdk_camera_Camera2_setCameraRGBA2YUVBuffer(
        JNIEnv *env, jclass clazz, jint width, jint height, jint rowStride,
        jobject rgbaBuffer, jobject uvBuffer, jobject vuBuffer) {
    jlong rc, uvc, vuc;
    unsigned char *rgba = bytes_of(env, rgbaBuffer, &rc), *uv, *vu;
    if (!rgba || !(uv = bytes_of(env, uvBuffer, &uvc)) || !(vu = bytes_of(env, vuBuffer, &vuc))) {
        return;
    }
    for (jlong row = 0; row < height / 2; row++) {
        for (jlong col = 0; col < width / 2; col++) {
            int r, g, b;
            block_mean(rgba, rc, rowStride, row * 2, col * 2, &r, &g, &b);
            jlong o = row * width + col * 2;
            PUT(uv, uvc, o, chroma_u(r, g, b));
            PUT(uv, uvc, o + 1, chroma_v(r, g, b));
            PUT(vu, vuc, o, chroma_v(r, g, b));
            PUT(vu, vuc, o + 1, chroma_u(r, g, b));
        }
    }
}

/* Camera2.processBufferBug: the U and V samples swapped in place (devices that deliver them swapped). */
JNIEXPORT void JNICALL
Java_com_fenriro_android_sdk_camera_Camera2_processBufferBug(
        JNIEnv *env, jclass clazz, jint width, jint height,
        jobject y, jobject u, jobject v,
        jint yRowStride, jint uRowStride, jint vRowStride,
        jint yPixelStride, jint uPixelStride, jint vPixelStride) {
    jlong uc, vc;
    unsigned char *pu = bytes_of(env, u, &uc), *pv;
    if (!pu || !(pv = bytes_of(env, v, &vc))) return;
    for (jlong row = 0; row < height / 2; row++) {
        for (jlong col = 0; col < width / 2; col++) {
            jlong ou = row * uRowStride + col * uPixelStride, ov = row * vRowStride + col * vPixelStride;
            if (ou >= uc || ov >= vc) continue;
            unsigned char t = pu[ou];
            pu[ou] = pv[ov];
            pv[ov] = t;
        }
    }
}

/* RenderThread.processLut: each RGBA pixel of in replaced by its LUT colour in out. */
JNIEXPORT void JNICALL
Java_com_fenriro_android_sdk_camera_RenderThread_processLut(
        JNIEnv *env, jclass clazz, jint lutW, jint lutH, jint imageW, jint imageH, jint n,
        jobject lutBuffer, jobject inBuffer, jobject outBuffer) {
    jlong lc, ic, oc;
    unsigned char *lut = bytes_of(env, lutBuffer, &lc), *in, *out;
    if (!lut || !(out = bytes_of(env, outBuffer, &oc))) return;
    /* The effect player may hand the photo over in a heap buffer: its array is read then. */
    jbyteArray inArray = NULL;
    jint inOffset = 0;
    in = (*env)->GetDirectBufferAddress(env, inBuffer);
    if (in != NULL) {
        ic = (*env)->GetDirectBufferCapacity(env, inBuffer);
    } else {
        jclass bb = (*env)->GetObjectClass(env, inBuffer);
        inArray = (jbyteArray) (*env)->CallObjectMethod(env, inBuffer, (*env)->GetMethodID(env, bb, "array", "()[B"));
        if ((*env)->ExceptionCheck(env)) return;
        inOffset = (*env)->CallIntMethod(env, inBuffer, (*env)->GetMethodID(env, bb, "arrayOffset", "()I"));
        ic = (*env)->GetArrayLength(env, inArray) - inOffset;
        in = (unsigned char *) (*env)->GetByteArrayElements(env, inArray, NULL) + inOffset;
    }
    jlong perRow = n > 0 ? lutW / n : 0;
    for (jlong i = 0; perRow > 0 && i < (jlong) imageW * imageH; i++) {
        jlong o = i * 4;
        int r = (AT(in, ic, o) * (n - 1) + 127) / 255, g = (AT(in, ic, o + 1) * (n - 1) + 127) / 255;
        int b = (AT(in, ic, o + 2) * (n - 1) + 127) / 255;
        jlong x = (b % perRow) * n + r, yy = (b / perRow) * n + g;
        jlong l = (yy * lutW + x) * 4;
        PUT(out, oc, o, AT(lut, lc, l));
        PUT(out, oc, o + 1, AT(lut, lc, l + 1));
        PUT(out, oc, o + 2, AT(lut, lc, l + 2));
        PUT(out, oc, o + 3, AT(in, ic, o + 3));
    }
    if (inArray != NULL) {
        (*env)->ReleaseByteArrayElements(env, inArray, (jbyte *) (in - inOffset), JNI_ABORT);
    }
}
