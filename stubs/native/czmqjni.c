/*
 * Stand-in for libczmqjni.so, czmq's JNI binding (no registry serves it here): the natives of
 * org.zeromq.czmq.Zcertstore, handing on to Debian's libczmq (libczmq-dev).
 */
#include <jni.h>
#include <stdint.h>
#include <czmq.h>

JNIEXPORT jlong JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1new (JNIEnv *env, jclass c, jstring location)
{
    const char *location_ = location ? (*env)->GetStringUTFChars (env, location, NULL) : NULL;
    zcertstore_t *store = zcertstore_new (location_);
    if (location_)
        (*env)->ReleaseStringUTFChars (env, location, location_);
    return (jlong) (intptr_t) store;
}

JNIEXPORT void JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1destroy (JNIEnv *env, jclass c, jlong self)
{
    zcertstore_t *store = (zcertstore_t *) (intptr_t) self;
    zcertstore_destroy (&store);
}

JNIEXPORT jlong JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1lookup (JNIEnv *env, jclass c, jlong self, jstring public_key)
{
    const char *public_key_ = (*env)->GetStringUTFChars (env, public_key, NULL);
    zcert_t *cert = zcertstore_lookup ((zcertstore_t *) (intptr_t) self, public_key_);
    (*env)->ReleaseStringUTFChars (env, public_key, public_key_);
    return (jlong) (intptr_t) cert;
}

//  The store takes ownership of what it is given: it gets a copy, the caller's certificate stays
//  the caller's.
JNIEXPORT void JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1insert (JNIEnv *env, jclass c, jlong self, jlong cert_p)
{
    zcert_t *copy = zcert_dup ((zcert_t *) (intptr_t) cert_p);
    zcertstore_insert ((zcertstore_t *) (intptr_t) self, &copy);
}

JNIEXPORT void JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1print (JNIEnv *env, jclass c, jlong self)
{
    zcertstore_print ((zcertstore_t *) (intptr_t) self);
}

JNIEXPORT void JNICALL
Java_org_zeromq_czmq_Zcertstore__1_1test (JNIEnv *env, jclass c, jboolean verbose)
{
    zcertstore_test (verbose);
}
