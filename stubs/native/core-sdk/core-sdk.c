/*
 * Stand-in for the native core library (libnative-core-sdk), which can't be had. It does the plain
 * byte work for real: the ABI of the machine it was built for, camera frame copies into tightly
 * packed planes (YUV 4:2:0 to Y plus interleaved VU, RGBA rows without their padding), and audio
 * passed through unchanged (no pitch shifting). It does nothing for GL: no LUT texture is made.
 */
#include <jni.h>
#include <string.h>

/* HardwareCapabilitiesDetector.getAbi(): the DeviceAbi constant of this build's target. */
JNIEXPORT jobject JNICALL
Java_com_fenriro_sdk_core_HardwareCapabilitiesDetector_getAbi(JNIEnv *env, jclass clazz) {
#if defined(__aarch64__)
    const char *name = "ARM_V8";
#elif defined(__arm__)
    const char *name = "ARM_V7";
#elif defined(__x86_64__)
    const char *name = "X86_64";
#elif defined(__i386__)
    const char *name = "X86";
#else
#error "unknown ABI"
#endif
    jclass abi = (*env)->FindClass(env, "com/fenriro/sdk/core/DeviceAbi");
    if (abi == NULL) return NULL;
    jfieldID field = (*env)->GetStaticFieldID(env, abi, name, "Lcom/fenriro/sdk/core/DeviceAbi;");
    if (field == NULL) return NULL;
    return (*env)->GetStaticObjectField(env, abi, field);
}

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

/* FrameBundle.setCameraYUVBuffer: Y to outY (width x height), V and U interleaved to outVU. */
JNIEXPORT void JNICALL
Java_com_fenriro_sdk_core_gl_FrameBundle_setCameraYUVBuffer(
        JNIEnv *env, jclass clazz, jint width, jint height,
        jobject y, jobject u, jobject v,
        jint yPixelStride, jint yRowStride, jint uPixelStride, jint uRowStride,
        jint vPixelStride, jint vRowStride, jobject outY, jobject outVU) {
    jlong yCap, uCap, vCap, outYCap, outVUCap;
    unsigned char *py = bytes_of(env, y, &yCap), *pu, *pv, *oy, *ovu;
    if (!py || !(pu = bytes_of(env, u, &uCap)) || !(pv = bytes_of(env, v, &vCap))
        || !(oy = bytes_of(env, outY, &outYCap)) || !(ovu = bytes_of(env, outVU, &outVUCap))) {
        return;
    }
    for (jlong row = 0; row < height; row++) {
        for (jlong col = 0; col < width; col++) {
            jlong o = row * width + col;
            if (o < outYCap) oy[o] = AT(py, yCap, row * yRowStride + col * yPixelStride);
        }
    }
    for (jlong row = 0; row < height / 2; row++) {
        for (jlong col = 0; col < width / 2; col++) {
            jlong o = row * width + col * 2;
            if (o + 1 >= outVUCap) return;
            ovu[o] = AT(pv, vCap, row * vRowStride + col * vPixelStride);
            ovu[o + 1] = AT(pu, uCap, row * uRowStride + col * uPixelStride);
        }
    }
}

/* FrameBundle.setCameraRGBABuffer: rows of rowPixelSize bytes to rows of width * 4 bytes. */
JNIEXPORT void JNICALL
Java_com_fenriro_sdk_core_gl_FrameBundle_setCameraRGBABuffer(
        JNIEnv *env, jclass clazz, jint width, jint rowPixelSize, jint height,
        jobject rgbaData, jobject targetRgbaData) {
    jlong srcCap, dstCap;
    unsigned char *src = bytes_of(env, rgbaData, &srcCap), *dst;
    if (!src || !(dst = bytes_of(env, targetRgbaData, &dstCap))) return;
    const jlong rowBytes = (jlong) width * 4;
    for (jlong row = 0; row < height; row++) {
        jlong from = row * rowPixelSize, to = row * rowBytes;
        if (from + rowBytes > srcCap || to + rowBytes > dstCap) return;
        memcpy(dst + to, src + from, rowBytes);
    }
}

/* LutUtils.loadLUTTexture: GL is not stood in for, so no texture (id 0) is made. */
JNIEXPORT jint JNICALL
Java_com_fenriro_sdk_core_lut_LutUtils_loadLUTTexture(
        JNIEnv *env, jclass clazz, jobject data, jint width, jint height) {
    return 0;
}

#define CHECKED(call) call; if ((*env)->ExceptionCheck(env)) return NULL

/* CoreAudioProcessor.initRealtimeProcessor: a new processor's index; the pitch is not applied. */
JNIEXPORT jint JNICALL
Java_com_fenriro_sdk_core_encoding_CoreAudioProcessor_initRealtimeProcessor(
        JNIEnv *env, jclass clazz, jint sampleRate, jint channelCount, jfloat pitchSemi) {
    static jint next;
    return __atomic_fetch_add(&next, 1, __ATOMIC_RELAXED);
}

/*
 * CoreAudioProcessor.realTimeProcessBuffer: the first bufferSize samples of shortBuffer, from
 * index 0, in a new direct buffer of the same byte order, so the bytes come out unchanged.
 */
JNIEXPORT jobject JNICALL
Java_com_fenriro_sdk_core_encoding_CoreAudioProcessor_realTimeProcessBuffer(
        JNIEnv *env, jclass clazz, jint decoderIndex, jint bufferSize, jobject shortBuffer,
        jboolean isEOS) {
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jclass sb = (*env)->FindClass(env, "java/nio/ShortBuffer");
    jclass b = (*env)->FindClass(env, "java/nio/Buffer");
    if (!bb || !sb || !b) return NULL;
    jmethodID capacity = (*env)->GetMethodID(env, b, "capacity", "()I");
    jmethodID position = (*env)->GetMethodID(env, b, "position", "(I)Ljava/nio/Buffer;");
    jmethodID limit = (*env)->GetMethodID(env, b, "limit", "(I)Ljava/nio/Buffer;");
    jmethodID duplicate = (*env)->GetMethodID(env, sb, "duplicate", "()Ljava/nio/ShortBuffer;");
    jmethodID getOrder = (*env)->GetMethodID(env, sb, "order", "()Ljava/nio/ByteOrder;");
    jmethodID put = (*env)->GetMethodID(env, sb, "put", "(Ljava/nio/ShortBuffer;)Ljava/nio/ShortBuffer;");
    jmethodID allocateDirect = (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    jmethodID setOrder = (*env)->GetMethodID(env, bb, "order", "(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;");
    jmethodID asShortBuffer = (*env)->GetMethodID(env, bb, "asShortBuffer", "()Ljava/nio/ShortBuffer;");
    if ((*env)->ExceptionCheck(env)) return NULL;

    CHECKED(jint count = (*env)->CallIntMethod(env, shortBuffer, capacity));
    if (bufferSize < count) count = bufferSize < 0 ? 0 : bufferSize;
    CHECKED(jobject in = (*env)->CallObjectMethod(env, shortBuffer, duplicate));
    CHECKED((*env)->CallObjectMethod(env, in, position, 0));
    CHECKED((*env)->CallObjectMethod(env, in, limit, count));
    CHECKED(jobject order = (*env)->CallObjectMethod(env, shortBuffer, getOrder));
    CHECKED(jobject out = (*env)->CallStaticObjectMethod(env, bb, allocateDirect, count * 2));
    CHECKED((*env)->CallObjectMethod(env, out, setOrder, order));
    CHECKED(jobject outShorts = (*env)->CallObjectMethod(env, out, asShortBuffer));
    CHECKED((*env)->CallObjectMethod(env, outShorts, put, in));
    return out;
}
