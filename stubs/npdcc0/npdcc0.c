/* Stand-in for the protector's native runtime (libnpdcc0). The protected class's lifecycle
 * bodies are hidden code and are not rewritten: registerNativesForClass binds each native
 * lifecycle method of the class to a body that calls the superclass's method of the same name,
 * so the activity runs as the activity it extends. */
#include <jni.h>

static jclass super_class;

static void call_super(JNIEnv *env, jobject self, const char *name, const char *sig, const jvalue *args)
{
    jmethodID method = (*env)->GetMethodID(env, super_class, name, sig);
    if (method != NULL)
        (*env)->CallNonvirtualVoidMethodA(env, self, super_class, method, args);
}

#define NO_ARGUMENTS(NAME) \
    static void JNICALL NAME(JNIEnv *env, jobject self) { call_super(env, self, #NAME, "()V", NULL); }
#define ONE_OBJECT(NAME, SIG) \
    static void JNICALL NAME(JNIEnv *env, jobject self, jobject arg) \
    { jvalue args[1]; args[0].l = arg; call_super(env, self, #NAME, SIG, args); }

ONE_OBJECT(onCreate, "(Landroid/os/Bundle;)V")
NO_ARGUMENTS(onRestart)
NO_ARGUMENTS(onStart)
NO_ARGUMENTS(onResume)
NO_ARGUMENTS(onPause)
NO_ARGUMENTS(onStop)
NO_ARGUMENTS(onDestroy)
ONE_OBJECT(onNewIntent, "(Landroid/content/Intent;)V")

static void JNICALL onActivityResult(JNIEnv *env, jobject self, jint requestCode, jint resultCode, jobject data)
{
    jvalue args[3];
    args[0].i = requestCode;
    args[1].i = resultCode;
    args[2].l = data;
    call_super(env, self, "onActivityResult", "(IILandroid/content/Intent;)V", args);
}

static JNINativeMethod methods[] = {
    {"onCreate", "(Landroid/os/Bundle;)V", (void *)onCreate},
    {"onRestart", "()V", (void *)onRestart},
    {"onStart", "()V", (void *)onStart},
    {"onResume", "()V", (void *)onResume},
    {"onPause", "()V", (void *)onPause},
    {"onStop", "()V", (void *)onStop},
    {"onDestroy", "()V", (void *)onDestroy},
    {"onActivityResult", "(IILandroid/content/Intent;)V", (void *)onActivityResult},
    {"onNewIntent", "(Landroid/content/Intent;)V", (void *)onNewIntent},
};

JNIEXPORT void JNICALL Java_npdcc0_DtcLoader_registerNativesForClass(JNIEnv *env, jclass loader, jint id, jclass cls)
{
    super_class = (*env)->NewGlobalRef(env, (*env)->GetSuperclass(env, cls));
    (*env)->RegisterNatives(env, cls, methods, sizeof methods / sizeof methods[0]);
}
