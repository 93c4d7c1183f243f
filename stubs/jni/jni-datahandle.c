/*
 * Stand-in for the native library jni-datahandle behind com.torbelio.library.utils.DataHandleUtils.
 * The real library holds the key, the IV and a text transform of the encrypted authorisation files.
 * This one holds no key: each call throws IllegalStateException, so DataHandleUtils.encrypt/decrypt
 * fail as an Exception (which AuthUtil catches) and the region authorisation stays in force.
 */
#include <jni.h>

static void no_key(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, "jni-datahandle stand-in: no key available");
    }
}

JNIEXPORT jstring JNICALL
Java_com_torbelio_library_utils_DataHandleUtils_getSecretKey(JNIEnv *env, jclass clazz) {
    no_key(env);
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_torbelio_library_utils_DataHandleUtils_getSecretIv(JNIEnv *env, jclass clazz) {
    no_key(env);
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_torbelio_library_utils_DataHandleUtils_hanleCipherText(JNIEnv *env, jclass clazz,
                                                                jstring cipherText, jboolean isEncode) {
    no_key(env);
    return NULL;
}
