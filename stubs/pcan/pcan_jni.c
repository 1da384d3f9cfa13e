/*
 * Plain stand-in for the PCAN driver library pcan_jni (the PCAN adapter and its driver cannot be had).
 * It implements the natives of com.tallarix.gear.ogp.OgpPcanPort and relays every OGP packet over
 * loopback TCP to a stand-in frame (an OGP/TCP server such as sharecentre.OgpShareServer), using the
 * OGP/TCP framing of ogp.OgpSocketPort: u32 0xBAD2ACE5, u8 src, u8 dst, u8 type, u16 length, content.
 * The frame is found at PCAN_STANDIN_HOST (default 127.0.0.1) and PCAN_STANDIN_PORT (default 5253),
 * read first as Java system properties, then as environment variables.
 * Build with stubs/pcan/build.sh.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

#define SYNCWORD 0xBAD2ACE5u

static JavaVM *jvm;
static jobject portRef;		/* global ref to the OgpPcanPort singleton */
static jmethodID received;	/* OgpPcanPort.messageReceived(int,int,int,byte[]) */
static int sock = -1;
static volatile int linkOpen = 0;
static int readerRunning = 0;
static pthread_t reader;
static pthread_mutex_t stateLock = PTHREAD_MUTEX_INITIALIZER;	/* init / close */
static pthread_mutex_t writeLock = PTHREAD_MUTEX_INITIALIZER;	/* one frame at a time */

/* System property name, else environment variable name, else def; copied into buf. */
static void setting(JNIEnv *env, const char *name, const char *def, char *buf, size_t len)
{
	const char *val = NULL;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring prop = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	if (prop != NULL)
	{
		const char *s = (*env)->GetStringUTFChars(env, prop, NULL);
		snprintf(buf, len, "%s", s);
		(*env)->ReleaseStringUTFChars(env, prop, s);
		return;
	}
	val = getenv(name);
	snprintf(buf, len, "%s", (val != NULL && *val) ? val : def);
}

static int readFully(int fd, unsigned char *buf, size_t n)
{
	while (n > 0)
	{
		ssize_t r = recv(fd, buf, n, 0);
		if (r <= 0)
		{
			if (r < 0 && errno == EINTR)
			{
				continue;
			}
			return -1;
		}
		buf += r;
		n -= (size_t) r;
	}
	return 0;
}

static int writeFully(int fd, const unsigned char *buf, size_t n)
{
	while (n > 0)
	{
		ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
		if (w <= 0)
		{
			if (w < 0 && errno == EINTR)
			{
				continue;
			}
			return -1;
		}
		buf += w;
		n -= (size_t) w;
	}
	return 0;
}

/* Reads OGP frames from the stand-in frame and hands each packet to messageReceived. */
static void *readLoop(void *arg)
{
	int fd = (int) (long) arg;
	JNIEnv *env;
	unsigned char head[9];
	unsigned char *content = malloc(65535);
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK || content == NULL)
	{
		linkOpen = 0;
		free(content);
		return NULL;
	}
	while (linkOpen && readFully(fd, head, 9) == 0)
	{
		unsigned int sync = ((unsigned int) head[0] << 24) | (head[1] << 16) | (head[2] << 8) | head[3];
		int len = (head[7] << 8) | head[8];
		jbyteArray arr;
		if (sync != SYNCWORD || readFully(fd, content, (size_t) len) != 0)
		{
			break;
		}
		arr = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, arr, 0, len, (jbyte *) content);
		(*env)->CallVoidMethod(env, portRef, received, (jint) head[4], (jint) head[5], (jint) head[6], arr);
		if ((*env)->ExceptionCheck(env))
		{
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, arr);
	}
	/* lost link or bad sync word: the port reports closed; init() opens it again */
	linkOpen = 0;
	shutdown(fd, SHUT_RDWR);
	free(content);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* Stops the reader and drops the socket; called with stateLock held. */
static void closeLink(void)
{
	linkOpen = 0;
	if (sock >= 0)
	{
		shutdown(sock, SHUT_RDWR);
	}
	if (readerRunning)
	{
		pthread_join(reader, NULL);
		readerRunning = 0;
	}
	pthread_mutex_lock(&writeLock);
	if (sock >= 0)
	{
		close(sock);
		sock = -1;
	}
	pthread_mutex_unlock(&writeLock);
}

JNIEXPORT void JNICALL Java_com_tallarix_gear_ogp_OgpPcanPort_init(JNIEnv *env, jobject self)
{
	char host[256], port[32];
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	pthread_mutex_lock(&stateLock);
	if (linkOpen)
	{
		pthread_mutex_unlock(&stateLock);
		return;
	}
	closeLink();
	if (portRef == NULL)
	{
		(*env)->GetJavaVM(env, &jvm);
		portRef = (*env)->NewGlobalRef(env, self);
		received = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "messageReceived", "(III[B)V");
	}
	setting(env, "PCAN_STANDIN_HOST", "127.0.0.1", host, sizeof host);
	setting(env, "PCAN_STANDIN_PORT", "5253", port, sizeof port);

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) == 0)
	{
		for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next)
		{
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)
			{
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(res);
	}
	if (fd < 0)
	{
		fprintf(stderr, "pcan_jni stand-in: no frame at %s:%s\n", host, port);
		pthread_mutex_unlock(&stateLock);
		return;
	}
	sock = fd;
	linkOpen = 1;
	if (pthread_create(&reader, NULL, readLoop, (void *) (long) fd) == 0)
	{
		readerRunning = 1;
	}
	else
	{
		closeLink();
	}
	pthread_mutex_unlock(&stateLock);
}

JNIEXPORT jint JNICALL Java_com_tallarix_gear_ogp_OgpPcanPort_write(JNIEnv *env, jobject self,
	jint source, jint dest, jint type, jbyteArray content)
{
	jsize len = (content != NULL) ? (*env)->GetArrayLength(env, content) : 0;
	unsigned char *frame;
	int rc;
	if (len > 65535)
	{
		return -1;
	}
	frame = malloc(9 + (size_t) len);
	if (frame == NULL)
	{
		return -1;
	}
	frame[0] = 0xBA;
	frame[1] = 0xD2;
	frame[2] = 0xAC;
	frame[3] = 0xE5;
	frame[4] = (unsigned char) source;
	frame[5] = (unsigned char) dest;
	frame[6] = (unsigned char) type;
	frame[7] = (unsigned char) (len >> 8);
	frame[8] = (unsigned char) len;
	if (len > 0)
	{
		(*env)->GetByteArrayRegion(env, content, 0, len, (jbyte *) frame + 9);
	}
	pthread_mutex_lock(&writeLock);
	rc = (linkOpen && sock >= 0) ? writeFully(sock, frame, 9 + (size_t) len) : -1;
	if (rc != 0 && sock >= 0)
	{
		linkOpen = 0;
		shutdown(sock, SHUT_RDWR);
	}
	pthread_mutex_unlock(&writeLock);
	free(frame);
	return rc;
}

JNIEXPORT void JNICALL Java_com_tallarix_gear_ogp_OgpPcanPort_setTurboMode(JNIEnv *env, jobject self, jboolean turbo)
{
	/* a TCP link has no turbo mode */
}

JNIEXPORT void JNICALL Java_com_tallarix_gear_ogp_OgpPcanPort_close(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&stateLock);
	closeLink();
	pthread_mutex_unlock(&stateLock);
}

JNIEXPORT jboolean JNICALL Java_com_tallarix_gear_ogp_OgpPcanPort_isOpen(JNIEnv *env, jobject self)
{
	return linkOpen ? JNI_TRUE : JNI_FALSE;
}
