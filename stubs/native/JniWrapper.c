/*
 * Stand-in for libJniWrapper.so, the native protocol engine that
 * com.fenvania.app.mdcontroller.JniWrapper loads for the 700W sleep recorder. The vendor's
 * library is not in the tree; this one is written for the project and speaks a plain framing of
 * its own, which the device stand-in (stubs/com/solvanex/standin/FlpDevice.java) speaks too.
 *
 * Device to app (what BLEToNDK is handed, in notifications of any size):
 *   0xA5, type, length, payload[length], checksum (low byte of type + length + payload)
 *   0x10 header:     index, year - 2000, month, day, hour, minute, second, seconds per sample,
 *                    sample count (high, low)
 *   0x11 list end:   number of recordings
 *   0x20 record:     index, sample count (high, low), year - 2000, month
 *   0x21 samples:    (sleep stage, pulse, SpO2) per sample
 *   0x22 record end: index
 * App to device (JniWrapper.NDKSendData, which leaves byte 0 at 0): byte 1 the command, byte 2
 * its argument; 0x01 lists the recordings, 0x02 reads the recording of the given index.
 *
 * It calls JniWrapper's NDKSendHeader ([index, year, month, day, hour, minute, second, seconds per
 * sample, count]) for each header, NDKSendMeasureHeader ([index, count, year, month]) as a
 * recording starts and NDKSendMeasureHR (stage, pulse, SpO2 triples) for its samples, and reads
 * the recordings one after the other. BLEToNDK answers "nodata" when the device holds none.
 */
#include <jni.h>
#include <string.h>

#define VERSION "1.0.0"

static unsigned char rx[1024];
static int rxLength;
static int records;

static void call(JNIEnv *env, jclass cls, const char *method, const int *values, int count) {
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, (const jint *) values);
    jobject wrapper = (*env)->AllocObject(env, cls);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "([I)V");
    (*env)->CallVoidMethod(env, wrapper, id, array);
    (*env)->DeleteLocalRef(env, wrapper);
    (*env)->DeleteLocalRef(env, array);
}

static void command(JNIEnv *env, jclass cls, int cmd, int arg) {
    int b[3] = {0, cmd, arg};
    call(env, cls, "NDKSendData", b, 3);
}

/* One whole frame: its type, payload and payload length. Returns 1 when the device holds no recording. */
static int frame(JNIEnv *env, jclass cls, int type, const unsigned char *p, int n) {
    int v[64];
    int i;
    if (type == 0x10 && n >= 10) {
        v[0] = p[0];
        v[1] = 2000 + p[1];
        for (i = 2; i < 8; i++) {
            v[i] = p[i];
        }
        v[8] = p[8] << 8 | p[9];
        call(env, cls, "NDKSendHeader", v, 9);
    } else if (type == 0x11 && n >= 1) {
        records = p[0];
        if (records == 0) {
            return 1;
        }
        command(env, cls, 0x02, 0);
    } else if (type == 0x20 && n >= 5) {
        v[0] = p[0];
        v[1] = p[1] << 8 | p[2];
        v[2] = 2000 + p[3];
        v[3] = p[4];
        call(env, cls, "NDKSendMeasureHeader", v, 4);
    } else if (type == 0x21 && n >= 3) {
        for (i = 0; i < n - n % 3 && i < 63; i++) {
            v[i] = p[i];
        }
        call(env, cls, "NDKSendMeasureHR", v, i);
    } else if (type == 0x22 && n >= 1 && p[0] + 1 < records) {
        command(env, cls, 0x02, p[0] + 1);
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_fenvania_app_mdcontroller_JniWrapper_initPath(JNIEnv *env, jclass cls, jstring name) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* Clears the engine and asks the device for its recordings; answers the engine's version. */
JNIEXPORT jstring JNICALL Java_com_fenvania_app_mdcontroller_JniWrapper_resetJni(JNIEnv *env, jclass cls) {
    rxLength = 0;
    records = 0;
    command(env, cls, 0x01, 0);
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_fenvania_app_mdcontroller_JniWrapper_BLEToNDK(JNIEnv *env, jclass cls, jintArray b) {
    int n = (*env)->GetArrayLength(env, b);
    jint *in = (*env)->GetIntArrayElements(env, b, NULL);
    int i, sum, nodata = 0;
    for (i = 0; i < n && rxLength < (int) sizeof rx; i++) {
        rx[rxLength++] = (unsigned char) in[i];
    }
    (*env)->ReleaseIntArrayElements(env, b, in, JNI_ABORT);
    for (;;) {
        /* drop bytes before a frame start, then wait for the whole frame */
        for (i = 0; i < rxLength && rx[i] != 0xA5; i++) {
        }
        memmove(rx, rx + i, rxLength - i);
        rxLength -= i;
        if (rxLength < 3 || rxLength < rx[2] + 4) {
            break;
        }
        n = rx[2];
        sum = rx[1] + n;
        for (i = 0; i < n; i++) {
            sum += rx[3 + i];
        }
        if ((sum & 0xFF) == rx[3 + n]) {
            nodata |= frame(env, cls, rx[1], rx + 3, n);
            n += 4;
        } else {
            n = 1;
        }
        memmove(rx, rx + n, rxLength - n);
        rxLength -= n;
    }
    return (*env)->NewStringUTF(env, nodata ? "nodata" : "");
}
