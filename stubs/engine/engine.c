/*
 * Stand-in for the game engine's native library (libmain), which this project does not have, and
 * for the sign-in service the engine talks to. It does the engine's side of org.libsdl.app.JNI.
 * The game's settings are read from the file at MKXPActivity.getConfPath(), looked up under
 * DEVICE_ROOT, the folder that stands in for the device's storage. What it logs goes to Android's
 * log under the tag "engine".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define DEVICE_ROOT "stubs"

static jclass activityCls, tdCls;
static char conf[4096], verifyPhone[64], userName[64], openId[17], token[17];

static void logi(JNIEnv *env, const char *what, const char *arg) {
    char msg[512];
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    snprintf(msg, sizeof msg, "%s%s", what, arg);
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, msg));
}

/* FNV-1a over both strings, as 16 hex digits: the engine's real key and algorithm are its own */
static void digest(const char *a, const char *b, char out[17]) {
    unsigned long long h = 14695981039346656037ULL;
    for (const char *s = a; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    for (const char *s = b; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    snprintf(out, 17, "%016llx", h);
}

/* the value of a "key=value" line of the settings, or "" */
static jstring setting(JNIEnv *env, const char *key) {
    char value[256] = "";
    size_t k = strlen(key);
    for (const char *p = conf; p; p = strchr(p, '\n') ? strchr(p, '\n') + 1 : NULL) {
        if (strncmp(p, key, k) == 0 && p[k] == '=') {
            size_t n = strcspn(p + k + 1, "\r\n");
            if (n >= sizeof value) n = sizeof value - 1;
            memcpy(value, p + k + 1, n);
            break;
        }
    }
    return (*env)->NewStringUTF(env, value);
}

/* The engine starts: it keeps MKXPActivity, reads its settings, and nobody is signed in yet. */
JNIEXPORT void JNICALL Java_org_libsdl_app_JNI_setClsRef(JNIEnv *env, jclass c) {
    char file[512];
    activityCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/torvovo/rpgftxhm/MKXPActivity"));
    jmethodID m = (*env)->GetStaticMethodID(env, activityCls, "getConfPath", "()Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, activityCls, m);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(file, sizeof file, "%s%s", DEVICE_ROOT, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    FILE *f = fopen(file, "r");
    size_t n = f ? fread(conf, 1, sizeof conf - 1, f) : 0;
    conf[n] = 0;
    if (f) fclose(f);
    verifyPhone[0] = userName[0] = openId[0] = token[0] = 0;
    logi(env, f ? "settings read from " : "no settings at ", file);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_JNI_setClsRefTD(JNIEnv *env, jclass c) {
    tdCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/torvovo/rpgftxhm/TD"));
}

JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getWXAppID(JNIEnv *env, jclass c) { return setting(env, "wxAppID"); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getTurboAppID(JNIEnv *env, jclass c) { return setting(env, "turboAppID"); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getGamePackage(JNIEnv *env, jclass c) { return setting(env, "gamePackage"); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getGameName(JNIEnv *env, jclass c) { return setting(env, "gameName"); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getUserName(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, userName); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getUserOpenID(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, openId); }
JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getUserToken(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, token); }

JNIEXPORT jstring JNICALL Java_org_libsdl_app_JNI_getSign(JNIEnv *env, jclass c, jstring data) {
    char sign[17];
    const char *d = (*env)->GetStringUTFChars(env, data, NULL);
    digest("sign:", d, sign);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return (*env)->NewStringUTF(env, sign);
}

/* The sign-in service would text a code to the phone; the stand-in remembers who asked. */
JNIEXPORT void JNICALL Java_org_libsdl_app_JNI_onClickGetVerifyCodeButton(JNIEnv *env, jclass c, jstring phone) {
    const char *p = (*env)->GetStringUTFChars(env, phone, NULL);
    snprintf(verifyPhone, sizeof verifyPhone, "%s", p);
    (*env)->ReleaseStringUTFChars(env, phone, p);
    logi(env, "verify code asked for ", verifyPhone);
}

/* Signs the user in, then closes the login screen as the engine does. */
JNIEXPORT void JNICALL Java_org_libsdl_app_JNI_onClickLoginInButton(JNIEnv *env, jclass c, jstring phone, jstring code) {
    const char *p = (*env)->GetStringUTFChars(env, phone, NULL), *v = (*env)->GetStringUTFChars(env, code, NULL);
    snprintf(userName, sizeof userName, "%s", p);
    digest("openid:", p, openId);
    digest(p, v, token);
    (*env)->ReleaseStringUTFChars(env, phone, p);
    (*env)->ReleaseStringUTFChars(env, code, v);
    logi(env, "signed in ", userName);
    (*env)->CallStaticVoidMethod(env, activityCls, (*env)->GetStaticMethodID(env, activityCls, "hideLoginView", "()V"));
}
