/*
 * Stand-in for the plug-in's native renderer (libCameraRenderingPlugin), not the real one: on the
 * headset the real library uploads each frame into the engine's textures. This one implements
 * capturelib's two native methods and reports, through android.util.Log with the tag
 * CameraRenderingPlugin, the open result and each frame's byte count and timestamp.
 */
#include <jni.h>
#include <stdio.h>

static void logInfo(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "CameraRenderingPlugin"),
                                (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_ralrara_cameraplugin_capturelib_openCameraAsyncCallback(JNIEnv *env, jclass cls, jint err) {
    char text[64];
    snprintf(text, sizeof text, "openCameraAsyncCallback %d", (int) err);
    logInfo(env, text);
}

JNIEXPORT void JNICALL Java_com_ralrara_cameraplugin_capturelib_passByteBuffer(JNIEnv *env, jclass cls, jobject buffer, jlong timestamp) {
    char text[96];
    snprintf(text, sizeof text, "frame of %lld bytes at %lld", (long long) (*env)->GetDirectBufferCapacity(env, buffer),
             (long long) timestamp);
    logInfo(env, text);
}
