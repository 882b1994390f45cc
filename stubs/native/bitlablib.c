/*
 * Stand-in for the maker's native library "bitlablib", limited to the native methods that
 * com.daltavex.bitcore.AppConfig declares. Plain C, no machine-specific code.
 *   i()          start-up hook: does nothing.
 *   e(byte)      a protocol byte encoding whose rule is unknown: gives the byte back unchanged.
 *   p(SSHClient) authenticates an SSH session with the maker's credentials, which this stand-in
 *                does not hold: always refuses with net.schmizz.sshj.userauth.UserAuthException.
 *   o(), x(s)    give the maker's hidden strings: this stand-in decodes nothing and holds no
 *                plain text, so both give back an empty string.
 * Of the detector natives of com.daltavex.bitcore.ai.YOLOv4 only release() is here (the editor
 * calls it on closing): this stand-in loads no detector, so there is nothing to free.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_daltavex_bitcore_AppConfig_i(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

JNIEXPORT jbyte JNICALL
Java_com_daltavex_bitcore_AppConfig_e(JNIEnv *env, jclass cls, jbyte b)
{
    (void) env;
    (void) cls;
    return b;
}

JNIEXPORT void JNICALL
Java_com_daltavex_bitcore_AppConfig_p(JNIEnv *env, jclass cls, jobject client)
{
    jclass ex;
    (void) cls;
    (void) client;
    ex = (*env)->FindClass(env, "net/schmizz/sshj/userauth/UserAuthException");
    if (ex != NULL) {
        (*env)->ThrowNew(env, ex, "authentication refused: no credentials in this build");
    }
    /* When the class cannot be found, FindClass has already left a NoClassDefFoundError pending. */
}

JNIEXPORT jstring JNICALL
Java_com_daltavex_bitcore_AppConfig_o(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_daltavex_bitcore_AppConfig_x(JNIEnv *env, jclass cls, jstring str)
{
    (void) cls;
    (void) str;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL
Java_com_daltavex_bitcore_ai_YOLOv4_release(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}
