/*
 * Stand-in for libfifi_jni_callback, the native callback library that the
 * TRIP file filter host ships; neither the host nor its library is to be had.
 * It holds only the natives that the Java code declares: FilterAdapter's
 * results and properties go to System.out and its log lines to System.err,
 * and a NativeConversion reads the file descriptor held in its user data.
 */

#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Returns System.out or System.err */
static jobject systemStream(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, "java/lang/System");
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "Ljava/io/PrintStream;");
	return (*env)->GetStaticObjectField(env, cls, fid);
}

/* Calls print or println of a PrintStream with the given string */
static void printString(JNIEnv *env, jobject stream, const char *method, jstring text)
{
	jclass cls = (*env)->GetObjectClass(env, stream);
	jmethodID mid = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, stream, mid, text);
}

JNIEXPORT void JNICALL Java_ag_smaser_trip_filefilter_FilterAdapter_conversionCallback(JNIEnv *env, jobject self,
		jstring type, jstring uid, jobject content, jint length, jlong userdata)
{
	jobject out = systemStream(env, "out");
	jclass cls = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, cls, "write", "([BII)V"), content, 0, length);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, cls, "flush", "()V"));
}

JNIEXPORT void JNICALL Java_ag_smaser_trip_filefilter_FilterAdapter_propertyCallback(JNIEnv *env, jobject self,
		jstring name, jstring value, jlong userdata)
{
	jobject out = systemStream(env, "out");
	printString(env, out, "print", name);
	printString(env, out, "print", (*env)->NewStringUTF(env, "="));
	printString(env, out, "println", value);
}

JNIEXPORT void JNICALL Java_ag_smaser_trip_filefilter_FilterAdapter_logCallback(JNIEnv *env, jobject self,
		jint level, jint code, jstring text, jlong nativeInfo)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	size_t size = strlen(chars) + 64;
	char *line = malloc(size);

	snprintf(line, size, "level %d, code %d: %s", (int) level, (int) code, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	printString(env, systemStream(env, "err"), "println", (*env)->NewStringUTF(env, line));
	free(line);
}

JNIEXPORT jint JNICALL Java_ag_smaser_trip_filefilter_NativeConversion_read(JNIEnv *env, jobject self,
		jbyteArray buffer, jint offset, jint length, jlong userdata)
{
	jbyte *data = malloc(length > 0 ? length : 1);
	ssize_t n = read((int) userdata, data, length);
	int error = errno;

	if (n > 0)
		(*env)->SetByteArrayRegion(env, buffer, offset, (jsize) n, data);
	free(data);
	if (n < 0)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(error));
	return (n > 0) ? (jint) n : -1;
}

JNIEXPORT jboolean JNICALL Java_ag_smaser_trip_filefilter_NativeConversion_isLocalFile(JNIEnv *env, jobject self,
		jlong userdata)
{
	struct stat st;
	return (fstat((int) userdata, &st) == 0 && S_ISREG(st.st_mode)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ag_smaser_trip_filefilter_NativeConversion_close(JNIEnv *env, jobject self,
		jlong userdata)
{
	close((int) userdata);
}
