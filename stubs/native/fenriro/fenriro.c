/*
 * Stand-in for the native face-AR effect player library (libfenriro), which can't be had. Its
 * Java side is stood in for in stubs/java (com.fenriro.sdk.effect_player and friends), which
 * declares no native method, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
