/*
 * Robolectric shadows that give VpnService.Builder a working establish() and make
 * ParcelFileDescriptor.fromFd hand back a real descriptor. The builder shadow keeps its state in
 * the companion. Address, route, exclusion and app calls append "address/prefix" strings or
 * package names to shared lists, and establish() stores a FIFO's write end in tunWriter so a test
 * can write bytes that the service reads from the returned descriptor. The lists and the writer
 * belong to the whole JVM, so reset() must run between tests (VpnHost.shutdown calls it), or one
 * test's routes and open FIFO carry into the next.
 */
package com.aldefen.app.testing

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * The TUN device Robolectric lacks: establish() hands out the read end of a FIFO whose write end
 * the test keeps ([tunWriter]), or null without VPN consent (ShadowVpnService.setPrepareResult),
 * and the builder records what the service asked for.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the real Builder here. Every shadowed setter returns it, so the app's
     * chained builder calls keep working.
     */
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    /**
     * Accepted and not recorded, as are setMtu and setSession. Returning the real builder only
     * keeps the chain intact.
     */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    /**
     * Recorded through IpPrefix.toString(), so assertions on excluded must match that form, not
     * the address/prefix string that addAddress and addRoute build.
     */
    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder = builder.also { excluded += prefix.toString() }

    /**
     * installed() runs before the append. A package that is not installed throws out of this call,
     * and nothing is added to the list.
     */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += installed(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += installed(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // Like the platform, establish() returns null when consent is still missing, and no FIFO
        // is created in that case.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        // createTempFile only reserves a unique name. The file is deleted so that mkfifo can
        // create the pipe at that path, and check() fails the test if mkfifo exits non-zero.
        val fifo = File.createTempFile("tun", ".fifo").apply { delete() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0)
        // The write end is opened "rw" before the read-only end. A write-only open of a FIFO
        // blocks until a reader exists, while a read-write open returns at once. With a writer
        // already open, the read-only open below also returns without blocking.
        tunWriter = RandomAccessFile(fifo, "rw")
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Like the platform: a package that is not installed is refused. */
    private fun installed(packageName: String): String {
        // getPackageInfo throws for an unknown package. Its result is ignored because only the
        // throw matters.
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return packageName
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val excluded = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        @Volatile var tunWriter: RandomAccessFile? = null

        fun reset() {
            listOf(addresses, routes, excluded, allowed, disallowed).forEach { it.clear() }
            // Closing the write end releases the FIFO so the next test starts with a fresh one.
            tunWriter?.close()
            tunWriter = null
        }
    }
}

/** ParcelFileDescriptor.fromFd for a real descriptor: reopened through /proc, as the platform dups it. */
@Implements(ParcelFileDescriptor::class)
class ShadowRealFdPfd : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun fromFd(fd: Int): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
