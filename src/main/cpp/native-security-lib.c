/* native-security-lib: hands SecurityManager the app's default master key (hex, 16 bytes for SM4). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_fox_core_security_SecurityManager_keyFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "6A7D1F3C92B04E58A1C7D2E9F0B3845C");
}
