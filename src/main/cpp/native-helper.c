/*
 * native-helper: JNI side of com.aldefen.app.core.NativeHelper.
 * Forks sing-box and tun2socks with the TUN descriptor kept open in the child and the child's
 * stdout and stderr sent into a pipe whose read end goes back to Kotlin.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

/* Returns pid << 32 | pipe read fd, or a negative errno. argv[0] is the binary. */
static jlong spawn(char *const argv[], int tun_fd) {
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) return -(jlong)errno;
    pid_t pid = fork();
    if (pid < 0) {
        int err = errno;
        close(fds[0]);
        close(fds[1]);
        return -(jlong)err;
    }
    if (pid == 0) {
        /* child: only async-signal-safe calls until exec */
        dup2(fds[1], STDOUT_FILENO);
        dup2(fds[1], STDERR_FILENO);
        if (tun_fd >= 0) fcntl(tun_fd, F_SETFD, 0); /* keep the TUN fd across exec */
        execv(argv[0], argv);
        _exit(127);
    }
    close(fds[1]);
    return ((jlong)pid << 32) | (jlong)(unsigned int)fds[0];
}

JNIEXPORT jlong JNICALL
Java_com_aldefen_app_core_NativeHelper_forkExecSingBox(JNIEnv *env, jobject thiz,
                                                       jstring bin, jstring config, jint tun_fd) {
    const char *b = (*env)->GetStringUTFChars(env, bin, NULL);
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    char *argv[] = {strdup(b), "run", "-c", strdup(c), NULL};
    (*env)->ReleaseStringUTFChars(env, bin, b);
    (*env)->ReleaseStringUTFChars(env, config, c);
    jlong r = spawn(argv, tun_fd);
    free(argv[0]);
    free(argv[3]);
    return r;
}

JNIEXPORT jlong JNICALL
Java_com_aldefen_app_core_NativeHelper_forkExecTun2socks(JNIEnv *env, jobject thiz,
                                                         jstring bin, jint tun_fd, jint socks_port) {
    char device[32], proxy[64];
    snprintf(device, sizeof device, "fd://%d", tun_fd);
    snprintf(proxy, sizeof proxy, "socks5://127.0.0.1:%d", socks_port);
    const char *b = (*env)->GetStringUTFChars(env, bin, NULL);
    char *argv[] = {strdup(b), "-device", device, "-proxy", proxy, NULL};
    (*env)->ReleaseStringUTFChars(env, bin, b);
    jlong r = spawn(argv, tun_fd);
    free(argv[0]);
    return r;
}

JNIEXPORT void JNICALL
Java_com_aldefen_app_core_NativeHelper_killPid(JNIEnv *env, jobject thiz, jint pid) {
    if (pid > 0) kill(pid, SIGKILL);
}

JNIEXPORT jint JNICALL
Java_com_aldefen_app_core_NativeHelper_waitForPid(JNIEnv *env, jobject thiz, jint pid) {
    int status;
    pid_t r;
    do {
        r = waitpid(pid, &status, 0);
    } while (r < 0 && errno == EINTR);
    if (r < 0) return -1;
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return -1;
}
