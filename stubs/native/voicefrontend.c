/*
 * Stands in for the speech front end of the native library BDVoiceRecognitionClient_V1, which
 * com.baidu.voicerecognition.android.VoiceProcessEngine loads with
 * System.loadLibrary("BDVoiceRecognitionClient_V1") and reaches through the native methods of
 * com.baidu.voicerecognition.android.JNI (mfeInit ... mfeGetCallbackData).
 *
 * It does the front end's work from the samples it is sent: it cuts them into 10 ms frames, calls
 * a frame voiced when its mean absolute amplitude reaches VOICED_LEVEL, finds the start and the end
 * of speech by that energy and hands back the speech as 16-bit little-endian PCM, the audio that
 * VoiceRecognitionClient posts to the voice server. mfeDetect answers:
 *   0 no speech yet, 1 speech under way,
 *   2 end of speech: a silence of param 4 tenths of a second after at least param 3 voiced frames,
 *     or the end of the input (mfeSendData(null, 0)) during speech,
 *   3 no speech within param 1 frames (or before the end of the input),
 *   4 speech too short: it ended with fewer than param 3 voiced frames,
 *   5 speech reached its longest length, param 2 frames.
 * Parameters the detector does not use (8, 10, 12, 17 and the cvn) are kept and ignored. There is
 * one front end in the process, as the client that drives it is a single instance.
 *
 * The build compiles it with the machine's gcc into target/native/libBDVoiceRecognitionClient_V1.so
 * (pom.xml, execution "voicefrontend"); the tests find it on java.library.path (surefire sets
 * LD_LIBRARY_PATH).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define VOICED_LEVEL 500
#define MAX_PARAMS 32

/* Until the engine sets them: 2.5 s wait, 18.75 s longest, 10 voiced frames, 0.5 s end silence. */
static int params[MAX_PARAMS] = {0, 250, 1875, 10, 5};
static int sample_rate;
static int frame_size;
static int started;
static int status;
static int frames;          /* frames seen since the start */
static int speech_frames;   /* frames since speech began */
static int voiced_frames;   /* voiced frames since speech began */
static int silent_run;      /* unvoiced frames in a row during speech */
static short *frame;        /* the part of a frame left over from the last send */
static int frame_fill;
static unsigned char *pending;  /* speech not yet handed back */
static int pending_len;
static int pending_cap;
static unsigned char cvn;

static void set_defaults(void) {
    memset(params, 0, sizeof(params));
    params[1] = 250;
    params[2] = 1875;
    params[3] = 10;
    params[4] = 5;
}

static void reset_session(void) {
    status = 0;
    frames = 0;
    speech_frames = 0;
    voiced_frames = 0;
    silent_run = 0;
    frame_fill = 0;
    pending_len = 0;
}

static int keep(const short *samples, int count) {
    int need = pending_len + count * 2;
    if (need > pending_cap) {
        int cap = need * 2;
        unsigned char *grown = realloc(pending, cap);
        if (grown == NULL)
            return -1;
        pending = grown;
        pending_cap = cap;
    }
    for (int i = 0; i < count; i++) {
        pending[pending_len++] = (unsigned char) (samples[i] & 0xff);
        pending[pending_len++] = (unsigned char) ((samples[i] >> 8) & 0xff);
    }
    return 0;
}

/* The end of speech: long enough it is an utterance, else too short. */
static void end_speech(void) {
    status = voiced_frames >= params[3] ? 2 : 4;
}

static int take_frame(const short *samples) {
    long sum = 0;
    for (int i = 0; i < frame_size; i++)
        sum += samples[i] < 0 ? -(long) samples[i] : samples[i];
    int voiced = sum / frame_size >= VOICED_LEVEL;
    frames++;
    if (status == 0) {
        if (voiced) {
            status = 1;
            speech_frames = 1;
            voiced_frames = 1;
            silent_run = 0;
            return keep(samples, frame_size);
        }
        if (frames >= params[1])
            status = 3;
        return 0;
    }
    /* status 1: speech under way */
    speech_frames++;
    if (voiced) {
        voiced_frames++;
        silent_run = 0;
    } else {
        silent_run++;
    }
    if (keep(samples, frame_size) != 0)
        return -1;
    if (silent_run > 0 && silent_run >= params[4] * 10)
        end_speech();
    else if (speech_frames >= params[2])
        status = 5;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeInit(JNIEnv *env, jobject self,
        jint rate, jint rateCode) {
    if (rate <= 0)
        return -1;
    sample_rate = rate;
    frame_size = rate / 100;
    free(frame);
    frame = malloc(sizeof(short) * frame_size);
    reset_session();
    started = 0;
    return frame == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeOpen(JNIEnv *env, jobject self) {
    return frame == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeStart(JNIEnv *env, jobject self) {
    if (frame == NULL)
        return -1;
    reset_session();
    started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeStop(JNIEnv *env, jobject self) {
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeClose(JNIEnv *env, jobject self) {
    started = 0;
    free(pending);
    pending = NULL;
    pending_cap = 0;
    pending_len = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeExit(JNIEnv *env, jobject self) {
    free(frame);
    frame = NULL;
    set_defaults();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeSetParam(JNIEnv *env, jobject self,
        jint param, jint value) {
    if (param < 0 || param >= MAX_PARAMS)
        return -1;
    params[param] = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfePutCvn(JNIEnv *env, jobject self,
        jbyte value) {
    cvn = (unsigned char) value;
    return 0;
}

/* Takes the samples; null (or length 0) ends the input. Nonzero when the front end is not started. */
JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeSendData(JNIEnv *env, jobject self,
        jshortArray data, jint length) {
    if (!started)
        return -1;
    if (status > 1)
        return 0;
    if (data == NULL || length <= 0) {
        if (status == 1)
            end_speech();
        else
            status = 3;
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, data);
    if (length > size)
        length = size;
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    if (samples == NULL)
        return -1;
    int ret = 0;
    for (int i = 0; i < length && status <= 1 && ret == 0; i++) {
        frame[frame_fill++] = samples[i];
        if (frame_fill == frame_size) {
            frame_fill = 0;
            ret = take_frame(frame);
        }
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeDetect(JNIEnv *env, jobject self) {
    return status;
}

/* Copies the speech not yet handed back (at most size bytes) and returns how many bytes it copied. */
JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_JNI_mfeGetCallbackData(JNIEnv *env, jobject self,
        jbyteArray buffer, jint size) {
    if (buffer == NULL || size <= 0 || pending_len == 0)
        return 0;
    jsize capacity = (*env)->GetArrayLength(env, buffer);
    int count = pending_len;
    if (count > size)
        count = size;
    if (count > capacity)
        count = capacity;
    (*env)->SetByteArrayRegion(env, buffer, 0, count, (const jbyte *) pending);
    memmove(pending, pending + count, pending_len - count);
    pending_len -= count;
    return count;
}
