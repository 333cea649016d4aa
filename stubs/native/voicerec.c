/*
 * Stands in for the native library voicerec, which
 * com.wellelor.recognizer.builtin.BuiltInRecognizer loads with System.loadLibrary("voicerec") and
 * whose one native method, the static init(), the recognizer calls as it is made. The speech work
 * itself is done by the client library's front end (voicefrontend.c) and the voice server, so
 * init has nothing to prepare: it answers the library's name and version, which the caller does
 * not use.
 *
 * The build compiles it with the machine's gcc into target/native/libvoicerec.so (pom.xml,
 * execution "voicerec"); the tests find it on java.library.path (surefire sets LD_LIBRARY_PATH).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_wellelor_recognizer_builtin_BuiltInRecognizer_init(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "voicerec stand-in 1.0");
}
