/*
 * archlib-jni: native memory for org.zaltefen.arh.ArchlibJni (FiledMemoryPoolInDivisible).
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_org_zaltefen_arh_ArchlibJni_stringFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "archlib-jni");
}

/* A direct ByteBuffer over size bytes of freshly allocated, zeroed memory; null if none. */
JNIEXPORT jobject JNICALL
Java_org_zaltefen_arh_ArchlibJni_allocNative(JNIEnv *env, jobject thiz, jlong size)
{
    void *mem = calloc((size_t) size, 1);
    if (mem == NULL)
        return NULL;
    return (*env)->NewDirectByteBuffer(env, mem, size);
}

JNIEXPORT void JNICALL
Java_org_zaltefen_arh_ArchlibJni_freeNative(JNIEnv *env, jobject thiz, jobject buffer)
{
    free((*env)->GetDirectBufferAddress(env, buffer));
}
