/*
 * Plain stand-in, written for this project, for the native ECG analysis library "rtalgthm" whose
 * functions com.cynenix.mirhythm.algthm.RTECG declares (the library is not in the tree). The Maven
 * build compiles it with gcc into target/native/librtalgthm.so for the tests.
 *
 * It filters nothing. It finds beats as upward crossings of a fixed level (an R wave), at least
 * 200 ms apart, takes the beat rate from the last interval between two beats, and marks a rate
 * under 60 or over 100 a minute abnormal (EArrhymiaType E_ARR_BRD 11 / E_ARR_TAC 10, otherwise
 * E_ARR_NML 22). Nothing more.
 */
#include <jni.h>

#define LEVEL 300
#define LOW 60
#define HIGH 100
#define ARR_TAC 10
#define ARR_BRD 11
#define ARR_NML 22
#define MAX_BEATS 65536

static int rate = 128;          /* samples a second */
static long position;           /* samples seen since the last start */
static long lastBeat;
static int lastSample;
static int beatRate;            /* beats a minute, 0 until two beats were seen */
static int lastCode = -1;
static int fresh;               /* a beat whose rate getArrhymiaInfo has not reported yet */
static short rates[MAX_BEATS];  /* the last whole-record analysis: the rate of each beat */
static int beatPos[MAX_BEATS];
static int beats, abnormal;

static void start(void) {
    position = 0;
    lastBeat = -1;
    lastSample = 0;
    beatRate = 0;
    fresh = 0;
}

static int classify(int bpm) {
    return bpm < LOW ? ARR_BRD : bpm > HIGH ? ARR_TAC : ARR_NML;
}

/* Takes one sample; returns 1 when it starts a beat whose rate is known. */
static int step(int sample) {
    int beat = 0;
    if (sample >= LEVEL && lastSample < LEVEL && (lastBeat < 0 || position - lastBeat >= rate / 5)) {
        if (lastBeat >= 0) {
            beatRate = (int) (60L * rate / (position - lastBeat));
            beat = 1;
        }
        lastBeat = position;
    }
    lastSample = sample;
    position++;
    return beat;
}

static void setResult(JNIEnv *env, jobject res, int code, int last, int pos) {
    jclass c = (*env)->GetObjectClass(env, res);
    (*env)->SetByteField(env, res, (*env)->GetFieldID(env, c, "bArrResult", "B"), code != ARR_NML);
    (*env)->SetShortField(env, res, (*env)->GetFieldID(env, c, "eArrhymiaCode", "S"), (jshort) code);
    (*env)->SetShortField(env, res, (*env)->GetFieldID(env, c, "eLastArrCode", "S"), (jshort) last);
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, c, "iArrPos", "I"), pos);
}

static void setInteger(JNIEnv *env, jobject boxed, int value) {
    jclass c = (*env)->GetObjectClass(env, boxed);
    (*env)->SetIntField(env, boxed, (*env)->GetFieldID(env, c, "value", "I"), value);
}

JNIEXPORT jdouble JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getRTECGVersion(JNIEnv *env, jclass cls) {
    return 1.0;
}

JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_initRTECGAnly(JNIEnv *env, jclass cls,
        jint sampleRate, jdouble gain, jshort isOriginSR) {
    rate = sampleRate > 0 ? sampleRate : 128;
    lastCode = -1;
    start();
}

JNIEXPORT void JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_filter(JNIEnv *env, jclass cls,
        jshortArray buf, jint bufLen) {
}

JNIEXPORT jint JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getSTAnlyResult(JNIEnv *env, jclass cls, jint param) {
    return 0;
}

/* Runs the samples through the beat finder; qrsBuf[0] gets the current beat rate. */
JNIEXPORT jboolean JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_diagnose(JNIEnv *env, jclass cls,
        jshortArray ecgBuf, jboolean isGoing, jshortArray qrsBuf) {
    jsize n = (*env)->GetArrayLength(env, ecgBuf);
    jshort *ecg = (*env)->GetShortArrayElements(env, ecgBuf, NULL);
    int beat = 0;
    for (jsize i = 0; i < n; i++) {
        beat |= step(ecg[i]);
    }
    (*env)->ReleaseShortArrayElements(env, ecgBuf, ecg, JNI_ABORT);
    if (beat) {
        fresh = 1;
    }
    if ((*env)->GetArrayLength(env, qrsBuf) > 0) {
        jshort r = (jshort) beatRate;
        (*env)->SetShortArrayRegion(env, qrsBuf, 0, 1, &r);
    }
    return beat ? JNI_TRUE : JNI_FALSE;
}

/* Reports the rate of the newest beat once: its code, the code before it and where it was. */
JNIEXPORT jboolean JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getArrhymiaInfo(JNIEnv *env, jclass cls, jobject res) {
    if (!fresh) {
        return JNI_FALSE;
    }
    fresh = 0;
    int code = classify(beatRate);
    setResult(env, res, code, lastCode, (int) lastBeat);
    lastCode = code;
    return JNI_TRUE;
}

/*
 * Analyses a whole record: finds its beats and their rates. The three Integer objects get the
 * number of rates, of abnormal results and of their positions; the return value is the number of
 * rates.
 */
JNIEXPORT jint JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getNonRTECGInterface(JNIEnv *env, jclass cls,
        jshortArray pData, jint iDataLen, jint iRespiratory, jobject pbRate, jobject pbWidth, jobject pbQT,
        jbooleanArray pbResult) {
    jshort *data = (*env)->GetShortArrayElements(env, pData, NULL);
    start();
    beats = 0;
    abnormal = 0;
    for (jint i = 0; i < iDataLen && beats < MAX_BEATS; i++) {
        if (step(data[i])) {
            rates[beats] = (short) beatRate;
            beatPos[beats] = (int) lastBeat;
            abnormal += classify(beatRate) != ARR_NML;
            beats++;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pData, data, JNI_ABORT);
    setInteger(env, pbRate, beats);
    setInteger(env, pbWidth, abnormal);
    setInteger(env, pbQT, abnormal);
    return beats;
}

/* Hands out the last record's rates, and for each abnormal beat its result and position. */
JNIEXPORT jint JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getNonRTECGResult(JNIEnv *env, jclass cls,
        jshortArray buf, jint bufLen, jobjectArray obj, jint len, jintArray startArr, jint rLen) {
    int last = -1, k = 0;
    for (int i = 0; i < beats && i < bufLen; i++) {
        (*env)->SetShortArrayRegion(env, buf, i, 1, &rates[i]);
        int code = classify(rates[i]);
        if (code != ARR_NML && k < len && k < rLen) {
            jobject res = (*env)->GetObjectArrayElement(env, obj, k);
            setResult(env, res, code, last, beatPos[i]);
            (*env)->SetIntArrayRegion(env, startArr, k, 1, &beatPos[i]);
            (*env)->DeleteLocalRef(env, res);
            k++;
        }
        last = code;
    }
    return k;
}

/* The share of beats in the normal range, in percent (100 when there were none). */
JNIEXPORT jshort JNICALL Java_com_cynenix_mirhythm_algthm_RTECG_getUserHealthIndex(JNIEnv *env, jclass cls) {
    return (jshort) (beats == 0 ? 100 : 100 * (beats - abnormal) / beats);
}
