/*
 * Stand-in for libmdlogger_ctrl_jni, the device's modem logger behind MDLoggerJNI. It keeps the
 * logger's state in memory: the mode (Utils.MODE_*), the paused flag, the auto start mode and the
 * memory dump flags; each call changes or reports that state. Ints 1 and 0 are Utils.MDL_TRUE and
 * MDL_FALSE.
 */
#include <jni.h>

#define MODE_IDLE 0
#define MODE_USB 1
#define MODE_SD 2
#define MODE_POLLING 3
#define MODE_WAITSD 4
#define MDL_TRUE 1
#define MDL_FALSE 0

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_mediatek_mdlogger_MDLoggerJNI_##name

static volatile int mode = MODE_IDLE;
static volatile int paused = 1;
static volatile int autoStartMode = MODE_IDLE;
static volatile int memoryDumpEnabled = 0;
static volatile int memoryDumpDone = 0;

static int hasSession(void) {
    return mode == MODE_USB || mode == MODE_SD;
}

JNI(jint, getCurrentMDLoggingMode)(JNIEnv *env, jclass cls) {
    return mode;
}

JNI(jint, setAutoStartMDLoggingMode)(JNIEnv *env, jclass cls, jint loggingMode) {
    autoStartMode = loggingMode;
    return MDL_TRUE;
}

JNI(jint, getAutoStartMDLoggingMode)(JNIEnv *env, jclass cls) {
    return autoStartMode;
}

JNI(jboolean, isMDLoggingPaused)(JNIEnv *env, jclass cls) {
    return paused ? JNI_TRUE : JNI_FALSE;
}

JNI(jint, startMDLogging)(JNIEnv *env, jclass cls, jint loggingMode) {
    if (loggingMode != MODE_USB && loggingMode != MODE_SD) {
        return MDL_FALSE;
    }
    mode = loggingMode;
    paused = 0;
    return MDL_TRUE;
}

JNI(jint, pauseMDLogging)(JNIEnv *env, jclass cls) {
    if (!hasSession()) {
        return MDL_FALSE;
    }
    paused = 1;
    return MDL_TRUE;
}

JNI(jint, resumeMDLogging)(JNIEnv *env, jclass cls) {
    if (!hasSession()) {
        return MDL_FALSE;
    }
    paused = 0;
    return MDL_TRUE;
}

JNI(jint, stopMDLogging)(JNIEnv *env, jclass cls) {
    mode = MODE_IDLE;
    paused = 1;
    return MDL_TRUE;
}

/* A forced assert puts the logger in polling mode; the memory dump that follows then counts as done. */
JNI(jboolean, testPollingMode)(JNIEnv *env, jclass cls) {
    mode = MODE_POLLING;
    paused = 0;
    memoryDumpDone = 1;
    return JNI_TRUE;
}

JNI(jboolean, enableMemoryDump)(JNIEnv *env, jclass cls) {
    memoryDumpEnabled = 1;
    return JNI_TRUE;
}

JNI(jboolean, disableMemoryDump)(JNIEnv *env, jclass cls) {
    memoryDumpEnabled = 0;
    return JNI_TRUE;
}

JNI(jboolean, isMemoryDumpDone)(JNIEnv *env, jclass cls) {
    return memoryDumpDone ? JNI_TRUE : JNI_FALSE;
}

/* The modem restarts: the logger is back to idle. */
JNI(void, resetModem)(JNIEnv *env, jclass cls) {
    mode = MODE_IDLE;
    paused = 1;
    memoryDumpDone = 0;
}

JNI(jboolean, stopWaitingSD)(JNIEnv *env, jclass cls) {
    if (mode != MODE_WAITSD) {
        return JNI_FALSE;
    }
    mode = MODE_IDLE;
    paused = 1;
    return JNI_TRUE;
}
