/*
 * Checks the native fork helpers by running small shell scripts. Each fork returns one Long with
 * the child pid in the high 32 bits and the read end of its output pipe in the low 32 bits. The
 * test reads that pipe, waits for exit codes and kills a child that is still running.
 */
package com.aldefen.app.core

import android.os.ParcelFileDescriptor
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NativeHelperTest {
    /**
     * Writes a temporary executable /bin/sh script around the given body.
     */
    private fun script(body: String) = File.createTempFile("prog", ".sh").apply {
        writeText("#!/bin/sh\n$body\n")
        setExecutable(true)
    }

    /**
     * The low 32 bits are the pipe fd; readLines ends only when the child closes its end, normally
     * on exit.
     */
    private fun output(packed: Long): List<String> {
        val pfd = ParcelFileDescriptor.fromFd((packed and 0xFFFFFFFFL).toInt())
        return FileInputStream(pfd.fileDescriptor).bufferedReader().readLines().also { pfd.close() }
    }

    @Test
    fun forksWithArgumentsAndTunPipesOutputKillsAndWaits() {
        assertTrue(NativeHelper.isAvailable())
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", ".dev"), ParcelFileDescriptor.MODE_READ_WRITE)

        // tun2socks: its arguments, the TUN fd open in the child, stderr in the same pipe, exit code
        val t2s = NativeHelper.forkExecTun2socks(
            script("echo \"\$@\"; fd=\${2#fd://}; [ -e /proc/self/fd/\$fd ] && echo tun-open; echo err >&2; exit 3").path,
            tun.fd, 2080,
        )
        assertTrue(t2s > 0)
        // err appearing in the same list shows that stderr shares the stdout pipe.
        assertEquals(listOf("-device fd://${tun.fd} -proxy socks5://127.0.0.1:2080", "tun-open", "err"), output(t2s))
        assertEquals(3, NativeHelper.waitForPid((t2s ushr 32).toInt()))

        // sing-box: run -c <config>, killed while running
        val sb = NativeHelper.forkExecSingBox(script("echo \"\$@\"; exec sleep 30").path, "/data/cfg.json", tun.fd)
        val pid = (sb ushr 32).toInt()
        // Only the first line is read, because the child keeps running under sleep.
        val firstLine = ParcelFileDescriptor.fromFd((sb and 0xFFFFFFFFL).toInt()).let {
            FileInputStream(it.fileDescriptor).bufferedReader().readLine()
        }
        assertEquals("run -c /data/cfg.json", firstLine)
        NativeHelper.killPid(pid)
        // 128 + 9 is how a kill by signal 9 is reported; once waited for, the pid no longer
        // appears under /proc.
        assertEquals(128 + 9, NativeHelper.waitForPid(pid))
        assertTrue(!File("/proc/$pid").exists())

        // a binary that can't be run fails in the child with 127
        val missing = NativeHelper.forkExecSingBox("/nonexistent/libsingbox.so", "/c.json", tun.fd)
        // A failed exec shows up as exit code 127 from the child, not as an error from the fork
        // call.
        assertEquals(127, NativeHelper.waitForPid((missing ushr 32).toInt()))
        tun.close()
    }
}
