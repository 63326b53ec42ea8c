package com.aldefen.app.core

/**
 * JNI bridge to libnative-helper.so (src/main/cpp): forks and execs sing-box and tun2socks with
 * the TUN descriptor kept open in the child, and kills and waits for them.
 */
object NativeHelper {

    private val loaded: Boolean = try {
        System.loadLibrary("native-helper")
        true
    } catch (e: Throwable) {
        LogsRepository.addError("native-helper: ${e.message}")
        false
    }

    /** False only where the library did not load. */
    fun isAvailable(): Boolean = loaded

    /**
     * Starts `bin run -c configPath`. Returns pid shl 32 or the read end of a pipe carrying the
     * child's stdout and stderr, or a negative value on failure.
     */
    external fun forkExecSingBox(bin: String, configPath: String, tunFd: Int): Long

    /** Starts `bin -device fd://tunFd -proxy socks5://127.0.0.1:socksPort`; packed like [forkExecSingBox]. */
    external fun forkExecTun2socks(bin: String, tunFd: Int, socksPort: Int): Long

    external fun killPid(pid: Int)

    /** Blocks until [pid] exits; its exit code, 128 + signal when killed, or -1. */
    external fun waitForPid(pid: Int): Int
}
