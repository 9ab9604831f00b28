/*
 * Stand-in for the game's native library cocos2dcpp (the cocos2d-x engine and the game's C++
 * code), which is not available here. It implements the native methods that the Java layer
 * calls: each callback writes what it received to the Android log (tag cocos2dcpp) through
 * android.util.Log; getEmojiList answers a small emoji table and getKey the stand-in's key.
 */
#include <jni.h>
#include <stdio.h>

/* Base64 of "standin-download-key", the key the stand-in download server checks tokens with. */
#define KEY_BASE64 "c3RhbmRpbi1kb3dubG9hZC1rZXk="

static void logLine(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"),
                                (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_permissionCallback(JNIEnv *env, jclass cls, jboolean res) {
    logLine(env, res ? "permissionCallback true" : "permissionCallback false");
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_requestFreeMemory(JNIEnv *env, jclass cls) {
    logLine(env, "requestFreeMemory");
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_getNotchSize(JNIEnv *env, jclass cls, jfloat left, jfloat right) {
    char text[64];
    snprintf(text, sizeof text, "getNotchSize %g %g", left, right);
    logLine(env, text);
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvidor_release_pelvidor_getEmojiList(JNIEnv *env, jclass cls) {
    static const struct { const char *name, *shortName; jint type, popup; jlong index; jint icon; } table[] = {
        { "smile", ":)", 0, 0, 1, 101 },
        { "sad", ":(", 0, 0, 2, 102 },
        { "heart", "<3", 1, 1, 3, 103 },
    };
    const jsize count = sizeof table / sizeof table[0];
    jclass item = (*env)->FindClass(env, "com/pelvidor/release/EmojiItem");
    jmethodID init = (*env)->GetMethodID(env, item, "<init>", "(Ljava/lang/String;Ljava/lang/String;IIJ[I)V");
    jobjectArray list = (*env)->NewObjectArray(env, count, item, NULL);
    for (jsize i = 0; i < count; i++) {
        jintArray iconPath = (*env)->NewIntArray(env, 1);
        (*env)->SetIntArrayRegion(env, iconPath, 0, 1, &table[i].icon);
        jobject emoji = (*env)->NewObject(env, item, init, (*env)->NewStringUTF(env, table[i].name),
                                          (*env)->NewStringUTF(env, table[i].shortName), table[i].type,
                                          table[i].popup, table[i].index, iconPath);
        (*env)->SetObjectArrayElement(env, list, i, emoji);
    }
    return list;
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_DownloadDialog_finishDownload(JNIEnv *env, jclass cls, jboolean reload) {
    logLine(env, reload ? "finishDownload true" : "finishDownload false");
}

JNIEXPORT jstring JNICALL Java_com_pelvidor_release_DownloadDialog_getKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, KEY_BASE64);
}
