/*
 * Carries version, changelog, APK size and an optional expected SHA-256 digest.
 */
package com.aldefen.app.core

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkSize: Long,
    val expectedApkSha256: String?,
)
