/* Stand-in for the JNI library jct (bound by jc's NativeJCTerminal, /term <lib>.so:<n>):
 * implements its native methods for one reader named by the terminal spec, with one plain card
 * in it (card.h). PPS is accepted as proposed; parity errors cannot be generated. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include "card.h"

#define F(name) Java_com_ralvelor_id_jc_terminal_NativeJCTerminal_##name
#define NOT_CONNECTED 1
#define CARD_PRESENT 4

typedef struct { char name[256]; int driver, open; char error[128]; } reader;
static const unsigned char atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};

static jfieldID handle(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static reader *of(JNIEnv *env, jobject self)
{
	return (reader *) (intptr_t) (*env)->GetLongField(env, self, handle(env, self));
}

static void fail(JNIEnv *env, int code, const char *msg)
{
	jclass c = (*env)->FindClass(env, "com/ralvelor/id/jc/JCException");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(I[BLjava/lang/String;)V");
	(*env)->Throw(env, (*env)->NewObject(env, c, m, code, NULL, (*env)->NewStringUTF(env, msg)));
}

/* the reader of this terminal, or NULL after throwing a JCException */
static reader *get(JNIEnv *env, jobject self, int must_be_open)
{
	reader *r = of(env, self);
	const char *msg = !r ? "no reader set up" : must_be_open && !r->open ? "terminal not open" : NULL;
	if (!msg)
		return r;
	if (r)
		snprintf(r->error, sizeof r->error, "%s", msg);
	fail(env, -7, msg);
	return NULL;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
	return a;
}

static jbyteArray exchange(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
	unsigned char cmd[5 + 255], r[255 + 6];
	if (!get(env, self, 1))
		return NULL;
	len = len > (jint) sizeof cmd ? (jint) sizeof cmd : len;
	(*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) cmd);
	return (*env)->ExceptionCheck(env) ? NULL : bytes(env, r, card_answer(cmd, len, r));
}

static jbyteArray power_on(JNIEnv *env, jobject self)
{
	return get(env, self, 1) ? bytes(env, atr, sizeof atr) : NULL;
}

JNIEXPORT void JNICALL F(setup)(JNIEnv *env, jobject self, jstring name, jint driver)
{
	reader *r = calloc(1, sizeof *r);
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(r->name, sizeof r->name - 1, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	r->driver = driver;
	(*env)->SetLongField(env, self, handle(env, self), (jlong) (intptr_t) r);
}

JNIEXPORT void JNICALL F(destroy)(JNIEnv *env, jobject self)
{
	free(of(env, self));
}

JNIEXPORT jobject JNICALL F(init)(JNIEnv *env, jobject self, jobject target) { return self; }

JNIEXPORT jstring JNICALL F(toString)(JNIEnv *env, jobject self)
{
	char s[300] = "NativeJCTerminal";
	reader *r = of(env, self);
	if (r)
		snprintf(s, sizeof s, "%s:%d", r->name, r->driver);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL F(getErrorMessage)(JNIEnv *env, jobject self)
{
	reader *r = of(env, self);
	return r && r->error[0] ? (*env)->NewStringUTF(env, r->error) : NULL;
}

JNIEXPORT void JNICALL F(open)(JNIEnv *env, jobject self)
{
	reader *r = get(env, self, 0);
	if (r)
		r->open = 1;
}

JNIEXPORT void JNICALL F(close)(JNIEnv *env, jobject self)
{
	reader *r = get(env, self, 0);
	if (r)
		r->open = 0;
}

JNIEXPORT jint JNICALL F(getState)(JNIEnv *env, jobject self)
{
	reader *r = of(env, self);
	return r && r->open ? CARD_PRESENT : NOT_CONNECTED;
}

JNIEXPORT jbyteArray JNICALL F(waitForCard__I)(JNIEnv *env, jobject self, jint timeout)
{
	return power_on(env, self);
}

JNIEXPORT jbyteArray JNICALL F(waitForCard__IZ)(JNIEnv *env, jobject self, jint timeout, jboolean a)
{
	return power_on(env, self);
}

JNIEXPORT jbyteArray JNICALL F(waitForCard__IZZ)(JNIEnv *env, jobject self, jint timeout, jboolean a, jboolean b)
{
	return power_on(env, self);
}

JNIEXPORT jbyteArray JNICALL F(waitForCardSPI)(JNIEnv *env, jobject self, jbyte slot, jint timeout, jboolean a, jboolean b)
{
	return power_on(env, self);
}

JNIEXPORT jbyteArray JNICALL F(send)(JNIEnv *env, jobject self, jint nad, jbyteArray data, jint off, jint len)
{
	return exchange(env, self, data, off, len);
}

JNIEXPORT jbyteArray JNICALL F(sendraw)(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len, jint le)
{
	return exchange(env, self, data, off, len);
}

JNIEXPORT void JNICALL F(pps)(JNIEnv *env, jobject self, jint fi, jint di)
{
	get(env, self, 1);
}

JNIEXPORT void JNICALL F(generateParityError)(JNIEnv *env, jobject self, jint cycles)
{
	fail(env, -9, "parity errors not supported by this reader");
}

/* ctl 3 lists the slot names, each ended by a zero byte, the list by another */
JNIEXPORT jbyteArray JNICALL F(ioctl)(JNIEnv *env, jobject self, jint ctl, jbyteArray buf, jint off, jint len)
{
	reader *r = get(env, self, 0);
	return r && ctl == 3 ? bytes(env, (const unsigned char *) r->name, strlen(r->name) + 2) : NULL;
}
