/*
 * Stand-in for the native game engine and renderer, which this project does not rebuild. It only
 * receives the JNI calls that the app declares and writes one line per call saying what it got,
 * to standard output and, when the ENGINE_LOG environment variable names a file, to that file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *what, const char *value) {
    printf("engine: %s %s\n", what, value);
    fflush(stdout);
    const char *path = getenv("ENGINE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        fprintf(log, "%s %s\n", what, value);
        fclose(log);
    }
}

static void key(const char *what, jint code) {
    char value[16];
    snprintf(value, sizeof value, "%d", (int) code);
    say(what, value);
}

JNIEXPORT void JNICALL Java_com_valbezo_NativeInputConnection_nativeCommitText(
        JNIEnv *env, jobject self, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    say("text", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_valbezo_FakeEditText_onNativeKeyDown(JNIEnv *env, jobject self, jint code) {
    key("down", code);
}

JNIEXPORT void JNICALL Java_com_valbezo_FakeEditText_onNativeKeyUp(JNIEnv *env, jobject self, jint code) {
    key("up", code);
}
