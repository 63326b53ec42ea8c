package com.aldefen.app.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Which apps and which addresses bypass (blacklist) or alone use (whitelist) the tunnel.
 * Read from preferences at construction; every change is written back at once.
 */
class ExclusionsRepository(context: Context) {

    private val prefs = context.getSharedPreferences("exclusions", Context.MODE_PRIVATE)

    private val _appMode = MutableStateFlow(readMode(KEY_APP_MODE))
    val appMode: StateFlow<ExclusionMode> = _appMode

    private val _addrMode = MutableStateFlow(readMode(KEY_ADDR_MODE))
    val addrMode: StateFlow<ExclusionMode> = _addrMode

    private val _selectedApps = MutableStateFlow(prefs.getStringSet(KEY_APPS, null)?.toSet() ?: emptySet())
    val selectedApps: StateFlow<Set<String>> = _selectedApps

    private val _selectedAddresses = MutableStateFlow(prefs.getStringSet(KEY_ADDRESSES, null)?.toSet() ?: emptySet())
    val selectedAddresses: StateFlow<Set<String>> = _selectedAddresses

    fun setAppMode(mode: ExclusionMode) {
        _appMode.value = mode
        prefs.edit().putString(KEY_APP_MODE, mode.name).apply()
    }

    fun setAddrMode(mode: ExclusionMode) {
        _addrMode.value = mode
        prefs.edit().putString(KEY_ADDR_MODE, mode.name).apply()
    }

    /** Adds the package when absent, removes it when present. */
    fun toggleApp(packageName: String) {
        _selectedApps.value = _selectedApps.value.toggled(packageName)
        prefs.edit().putStringSet(KEY_APPS, _selectedApps.value).apply()
    }

    /** Adds a host name or IP; blank input and duplicates are ignored. */
    fun addAddress(address: String) {
        val value = address.trim()
        if (value.isEmpty() || value in _selectedAddresses.value) return
        toggleAddress(value)
    }

    /** Adds the address when absent, removes it when present. */
    fun toggleAddress(address: String) {
        _selectedAddresses.value = _selectedAddresses.value.toggled(address)
        prefs.edit().putStringSet(KEY_ADDRESSES, _selectedAddresses.value).apply()
    }

    private fun Set<String>.toggled(value: String): Set<String> = if (value in this) this - value else this + value

    private fun readMode(key: String): ExclusionMode =
        runCatching { ExclusionMode.valueOf(prefs.getString(key, null) ?: "") }.getOrDefault(ExclusionMode.BLACKLIST)

    companion object {
        private const val KEY_APP_MODE = "app_mode"
        private const val KEY_ADDR_MODE = "addr_mode"
        private const val KEY_APPS = "selected_apps"
        private const val KEY_ADDRESSES = "selected_addresses"
    }
}
