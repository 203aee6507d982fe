/*
 * Stand-in: a plain replacement of the native agent libheap_dump.so that 002_apm's HeapAttach loads into a
 * running JVM with VirtualMachine.loadAgentPath. On attach it writes an HPROF heap dump of that JVM (live
 * objects) to /tmp/heap_dump.bin, where HeapDumpObserver picks it up, through the JVM's own
 * HotSpotDiagnosticMXBean.dumpHeap (which takes only .hprof names, so the file is renamed after).
 */
#include <jni.h>
#include <stdio.h>

#define DUMP_PATH "/tmp/heap_dump.bin"
#define HPROF_PATH "/tmp/heap_dump.hprof"

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    remove(DUMP_PATH);
    remove(HPROF_PATH);
    jclass factory = (*env)->FindClass(env, "java/lang/management/ManagementFactory");
    jclass beanType = (*env)->FindClass(env, "com/sun/management/HotSpotDiagnosticMXBean");
    if (factory == NULL || beanType == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_ERR;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, factory, "getPlatformMXBean",
            "(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;");
    jobject bean = (*env)->CallStaticObjectMethod(env, factory, get, beanType);
    jmethodID dump = (*env)->GetMethodID(env, beanType, "dumpHeap", "(Ljava/lang/String;Z)V");
    if (bean != NULL && dump != NULL) {
        (*env)->CallVoidMethod(env, bean, dump, (*env)->NewStringUTF(env, HPROF_PATH), JNI_TRUE);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return JNI_ERR;
    }
    return bean != NULL && dump != NULL && rename(HPROF_PATH, DUMP_PATH) == 0 ? JNI_OK : JNI_ERR;
}
