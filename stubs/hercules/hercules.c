/*
 * Stand-in for libHercules, the native security library behind com.daldavel.security.Hercules,
 * which no registry serves. It implements the JNI methods Hercules.java declares and keeps what
 * it is given in memory: the game id, the device id, the player id, the dev-build path and the
 * lifecycle state. It sends nothing anywhere. Built by stubs/pom.xml into libHercules.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HERCULES_OK 0
#define HERCULES_ERR_ACTIVITY (-1)
#define HERCULES_ERR_JAVA (-2)

enum lifecycle { STATE_NONE, STATE_RESUMED, STATE_PAUSED, STATE_DESTROYED };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int initialized;
static char *game_id;          /* the hash given to initialize */
static char *instance_id;      /* what Hercules.initialize(Activity) returns */
static char *device_id;
static char *player_id;
static char *dev_build_path;
static int dev_build;

static enum lifecycle state;
static int state_from_other_activity;
static char *state_hash;
static long resume_count, pause_count, destroy_count;

/* Replaces *slot with a copy of the Java string (NULL for a null string). */
static void keep(JNIEnv *env, char **slot, jstring value) {
    char *copy = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars == NULL) return; /* OutOfMemoryError pending */
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = copy;
    pthread_mutex_unlock(&lock);
}

static void record(JNIEnv *env, enum lifecycle next, long *count, jboolean fromOther, jstring hash) {
    keep(env, &state_hash, hash);
    pthread_mutex_lock(&lock);
    state = next;
    state_from_other_activity = fromOther == JNI_TRUE;
    ++*count;
    pthread_mutex_unlock(&lock);
}

/*
 * Sets Hercules.mContext to the application context (read by getProxyConnStatus and
 * getVPNConnStatus), then calls the Java side's initialize(Activity), which registers the
 * lifecycle callbacks and returns the unique instance id. 0 is success.
 */
JNIEXPORT jint JNICALL
Java_com_daldavel_security_Hercules_initialize(JNIEnv *env, jclass cls, jobject activity, jstring hash) {
    if (activity == NULL) return HERCULES_ERR_ACTIVITY;

    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jmethodID getApplicationContext = (*env)->GetMethodID(env, activityClass, "getApplicationContext",
                                                          "()Landroid/content/Context;");
    if (getApplicationContext == NULL) return HERCULES_ERR_JAVA;
    jobject context = (*env)->CallObjectMethod(env, activity, getApplicationContext);
    if ((*env)->ExceptionCheck(env)) return HERCULES_ERR_JAVA;
    jfieldID contextField = (*env)->GetStaticFieldID(env, cls, "mContext", "Landroid/content/Context;");
    if (contextField == NULL) return HERCULES_ERR_JAVA;
    (*env)->SetStaticObjectField(env, cls, contextField, context);

    jmethodID javaInitialize = (*env)->GetStaticMethodID(env, cls, "initialize",
                                                        "(Landroid/app/Activity;)Ljava/lang/String;");
    if (javaInitialize == NULL) return HERCULES_ERR_JAVA;
    jstring id = (jstring) (*env)->CallStaticObjectMethod(env, cls, javaInitialize, activity);
    if ((*env)->ExceptionCheck(env)) return HERCULES_ERR_JAVA;

    keep(env, &instance_id, id);
    keep(env, &game_id, hash);
    pthread_mutex_lock(&lock);
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return HERCULES_OK;
}

JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_onResume(JNIEnv *env, jclass cls, jboolean fromOther, jstring hash) {
    record(env, STATE_RESUMED, &resume_count, fromOther, hash);
}

JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_onPause(JNIEnv *env, jclass cls, jboolean fromOther, jstring hash) {
    record(env, STATE_PAUSED, &pause_count, fromOther, hash);
}

JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_onDestroy(JNIEnv *env, jclass cls, jboolean fromOther, jstring hash) {
    record(env, STATE_DESTROYED, &destroy_count, fromOther, hash);
}

JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_setDeviceId(JNIEnv *env, jclass cls, jstring deviceId) {
    keep(env, &device_id, deviceId);
}

/* A non-empty path marks a dev build. */
JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_setDevBuild(JNIEnv *env, jclass cls, jstring path) {
    keep(env, &dev_build_path, path);
    pthread_mutex_lock(&lock);
    dev_build = dev_build_path != NULL && dev_build_path[0] != '\0';
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_daldavel_security_Hercules_setPlayerId(JNIEnv *env, jclass cls, jstring userId) {
    keep(env, &player_id, userId);
}

/* Reads back one kept value for the tests (stubs.hercules.HerculesState.get). */
JNIEXPORT jstring JNICALL
Java_stubs_hercules_HerculesState_get(JNIEnv *env, jclass cls, jstring name) {
    static const char *states[] = { "none", "resumed", "paused", "destroyed" };
    char buffer[32];
    const char *value = NULL;
    const char *key = (*env)->GetStringUTFChars(env, name, NULL);
    if (key == NULL) return NULL;
    pthread_mutex_lock(&lock);
    {
        if (strcmp(key, "game_id") == 0) value = game_id;
        else if (strcmp(key, "instance_id") == 0) value = instance_id;
        else if (strcmp(key, "device_id") == 0) value = device_id;
        else if (strcmp(key, "player_id") == 0) value = player_id;
        else if (strcmp(key, "dev_build_path") == 0) value = dev_build_path;
        else if (strcmp(key, "state") == 0) value = states[state];
        else if (strcmp(key, "state_hash") == 0) value = state_hash;
        else if (strcmp(key, "resumes") == 0) { snprintf(buffer, sizeof buffer, "%ld", resume_count); value = buffer; }
        else if (strcmp(key, "pauses") == 0) { snprintf(buffer, sizeof buffer, "%ld", pause_count); value = buffer; }
        else if (strcmp(key, "destroys") == 0) { snprintf(buffer, sizeof buffer, "%ld", destroy_count); value = buffer; }
    }
    jstring result = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, key);
    return result;
}
