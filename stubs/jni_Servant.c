/*
 * Stand-in for the robot's native library jni_Servant, loaded by com.drademex.nerves.ServantJni.
 * It does the real work on this machine: commands run through the shell, process names come from
 * /proc, and a command's pipe is opened, read, written and closed with popen.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

#define MAX_PIPES 16

static FILE *pipes[MAX_PIPES];

static void append(JNIEnv *env, jobject buffer, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID method = (*env)->GetMethodID(env, cls, "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, buffer, method, (*env)->NewStringUTF(env, text));
}

static int status(int waited) {
    return waited == -1 ? -1 : WIFEXITED(waited) ? WEXITSTATUS(waited) : -1;
}

static FILE *pipe_of(jint id) {
    return id >= 0 && id < MAX_PIPES ? pipes[id] : NULL;
}

JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_execCMD(JNIEnv *env, jclass cls,
        jstring cmd) {
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    int result = status(system(c));
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    return result;
}

/* The name is the first field of /proc/<pid>/cmdline, as Android names its processes. */
JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_getProcessNameByPid(JNIEnv *env,
        jclass cls, jobject processname, jint pid) {
    char path[64], name[256] = "";
    snprintf(path, sizeof path, "/proc/%d/cmdline", (int) pid);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return -1;
    size_t n = fread(name, 1, sizeof name - 1, f);
    fclose(f);
    name[n] = '\0';
    append(env, processname, name);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_execOpen(JNIEnv *env, jclass cls,
        jstring cmd, jstring actionType) {
    int id = 0;
    while (id < MAX_PIPES && pipes[id] != NULL)
        id++;
    if (id == MAX_PIPES)
        return -1;
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    const char *mode = (*env)->GetStringUTFChars(env, actionType, NULL);
    pipes[id] = popen(c, mode);
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    (*env)->ReleaseStringUTFChars(env, actionType, mode);
    return pipes[id] == NULL ? -1 : id;
}

/* Appends all that the command printed until it closed its output; returns the bytes read. */
JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_execRead(JNIEnv *env, jclass cls,
        jint id, jobject readBuff) {
    FILE *f = pipe_of(id);
    if (f == NULL)
        return -1;
    char line[1024];
    int total = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        total += strlen(line);
        append(env, readBuff, line);
    }
    return total;
}

JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_execWrite(JNIEnv *env, jclass cls,
        jint id, jstring writeData) {
    FILE *f = pipe_of(id);
    if (f == NULL)
        return -1;
    const char *data = (*env)->GetStringUTFChars(env, writeData, NULL);
    int written = fputs(data, f) < 0 || fflush(f) != 0 ? -1 : (int) strlen(data);
    (*env)->ReleaseStringUTFChars(env, writeData, data);
    return written;
}

JNIEXPORT jint JNICALL Java_com_drademex_nerves_ServantJni_execClose(JNIEnv *env, jclass cls,
        jint id) {
    FILE *f = pipe_of(id);
    if (f == NULL)
        return -1;
    pipes[id] = NULL;
    return status(pclose(f));
}
