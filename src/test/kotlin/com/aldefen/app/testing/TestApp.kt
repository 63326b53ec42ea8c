package com.aldefen.app.testing

import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.aldefen.app.AldeFenApplication
import java.io.File

/**
 * The app as Robolectric starts it for each test (robolectric.properties), with what a device
 * has and Robolectric lacks: an ANDROID_ID and the native binaries' directory (the build's
 * target/native, where the stand-ins stand for sing-box and tun2socks).
 */
class TestApp : AldeFenApplication() {
    override fun onCreate() {
        super.onCreate()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5a1de0f00d1234ab")
        applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        // One process is one Application on a device; Robolectric makes one per test, while
        // androidx keeps the first in a static factory that would hand it to later view models.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The same for FileProvider's roots, which would name the first test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
