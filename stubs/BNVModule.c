/*
 * Stand-in for libBNVModule, the game's native engine, which this project does not have.
 * It implements every native method of com.Callalin.DnFSwordR.NativeClass and only logs the
 * call's name and arguments through android.util.Log under the tag "BNVModule".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define NATIVE(name) JNICALL Java_com_Callalin_DnFSwordR_NativeClass_##name

static void LogCall(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "BNVModule"), (*env)->NewStringUTF(env, text));
}

static void LogString(JNIEnv *env, const char *name, jint n, jstring str)
{
	char text[1024];
	const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
	if (n < 0)
		snprintf(text, sizeof text, "%s(%s)", name, s ? s : "null");
	else
		snprintf(text, sizeof text, "%s(%d, %s)", name, n, s ? s : "null");
	if (s)
		(*env)->ReleaseStringUTFChars(env, str, s);
	LogCall(env, text);
}

/* Logs the bytes as hex after the given prefix. */
static void LogBytes(JNIEnv *env, const char *prefix, jbyteArray bytes)
{
	jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
	char text[4096];
	int pos = snprintf(text, sizeof text, "%s%d, ", prefix, (int)len);
	jbyte *data = bytes ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
	for (jsize k = 0; k < len && pos < (int)sizeof text - 3; k++)
		pos += snprintf(text + pos, sizeof text - pos, "%02x", (unsigned char)data[k]);
	if (data)
		(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	snprintf(text + pos, sizeof text - pos, ")");
	LogCall(env, text);
}

#define NO_ARGS(name) void NATIVE(name)(JNIEnv *env, jclass cls) { LogCall(env, #name "()"); }
NO_ARGS(OnNativeInitialize)
NO_ARGS(OnNativeDestroy)
NO_ARGS(OnNativePause)
NO_ARGS(OnNativeResume)
NO_ARGS(OnNativeFrame)
NO_ARGS(OnNativeRepleRegist)
NO_ARGS(OnNativeBackKeyPress)
NO_ARGS(OnNativeBackKeyRelease)
NO_ARGS(OnNativeMenuKeyPress)
NO_ARGS(OnNativeMenuKeyRelease)

void NATIVE(OnVFSInitialize)(JNIEnv *env, jclass cls, jobject fd, jlong offset, jlong size)
{
	/* The field is "descriptor" on Android and "fd" on the desktop JVM that Robolectric runs on. */
	jclass cls_fd = (*env)->GetObjectClass(env, fd);
	jfieldID field = (*env)->GetFieldID(env, cls_fd, "descriptor", "I");
	if (field == NULL)
	{
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls_fd, "fd", "I");
	}
	char text[256];
	snprintf(text, sizeof text, "OnVFSInitialize(%d, %lld, %lld)", (int)(*env)->GetIntField(env, fd, field), (long long)offset, (long long)size);
	LogCall(env, text);
}

void NATIVE(OnNativePath)(JNIEnv *env, jclass cls, jstring path)
{
	LogString(env, "OnNativePath", -1, path);
}

void NATIVE(OnNativeSize)(JNIEnv *env, jclass cls, jint width, jint height)
{
	char text[128];
	snprintf(text, sizeof text, "OnNativeSize(%d, %d)", (int)width, (int)height);
	LogCall(env, text);
}

#define TOUCH(name) void NATIVE(name)(JNIEnv *env, jclass cls, jint id, jint x, jint y, jint click) \
{ \
	char text[128]; \
	snprintf(text, sizeof text, #name "(%d, %d, %d, %d)", (int)id, (int)x, (int)y, (int)click); \
	LogCall(env, text); \
}
TOUCH(OnNativeTouchPress)
TOUCH(OnNativeTouchRelease)
TOUCH(OnNativeTouchMove)

void NATIVE(OnNativeKeyPadDone)(JNIEnv *env, jclass cls, jbyteArray text)
{
	LogBytes(env, "OnNativeKeyPadDone(", text);
}

void NATIVE(OnNativeNxLoginResult)(JNIEnv *env, jclass cls, jint code, jstring sn)
{
	LogString(env, "OnNativeNxLoginResult", code, sn);
}

void NATIVE(OnNativeBuyResult)(JNIEnv *env, jclass cls, jint code, jstring purchaseId)
{
	LogString(env, "OnNativeBuyResult", code, purchaseId);
}

void NATIVE(OnNativeBuyResultWithReceipt)(JNIEnv *env, jclass cls, jint code, jint length, jbyteArray receipt)
{
	char prefix[64];
	snprintf(prefix, sizeof prefix, "OnNativeBuyResultWithReceipt(%d, %d, ", (int)code, (int)length);
	LogBytes(env, prefix, receipt);
}
