/* The native echo test of MainService: the input text comes back as the output text. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_quarinor_speaker_productiontest_MainService_exec(JNIEnv *env, jobject thiz, jstring test)
{
    const char *text = (*env)->GetStringUTFChars(env, test, NULL);
    jstring result = (*env)->NewStringUTF(env, text);
    (*env)->ReleaseStringUTFChars(env, test, text);
    return result;
}
