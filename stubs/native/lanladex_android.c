/*
 * Stands in for the native library lanladex_android (the app's torrent engine, loaded by
 * NativeBridge): the two JNI entry points hand every call to the Kotlin stand-in
 * org.lanladex.stubs.NativeEngine (stubs/), which does the work. FindClass resolves that class in the
 * class loader of NativeBridge (under Robolectric, its sandbox class loader). The Maven build compiles
 * this file into target/native/liblanladex_android.so (pom.xml, native-stub).
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "org/lanladex/stubs/NativeEngine");
}

/* NativeBridge.initializeTrust(context: Context) */
JNIEXPORT void JNICALL Java_org_lanladex_app_NativeBridge_initializeTrust(JNIEnv *env, jobject bridge, jobject context) {
    jclass type = engine(env);
    if (type == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "initializeTrust", "(Landroid/content/Context;)V");
    if (method == NULL) return;
    (*env)->CallStaticVoidMethod(env, type, method, context);
}

/* NativeBridge.call(op: Int, argument: String, number: Long): String */
JNIEXPORT jstring JNICALL Java_org_lanladex_app_NativeBridge_call(JNIEnv *env, jobject bridge, jint op, jstring argument, jlong number) {
    jclass type = engine(env);
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "call", "(ILjava/lang/String;J)Ljava/lang/String;");
    if (method == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, type, method, op, argument, number);
}
