package com.aldefen.app.core

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Application log shown on the Logs tab and copied into the diagnostics report. Safe to call from
 * any thread; only the latest [MAX_ENTRIES] entries are kept.
 */
object LogsRepository {

    enum class Level { INFO, DEBUG, ERROR, SEPARATOR }

    data class Entry(val level: Level, val text: String, val timeMs: Long = System.currentTimeMillis())

    private const val MAX_ENTRIES = 2000

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    fun addLine(text: String) = add(Level.INFO, text)

    fun addDebug(text: String) = add(Level.DEBUG, text)

    fun addError(text: String) = add(Level.ERROR, text)

    fun addSeparator(title: String) = add(Level.SEPARATOR, title)

    private fun add(level: Level, text: String) {
        Log.d("LogsRepository", "[$level] $text")
        _entries.update { (it + Entry(level, text)).takeLast(MAX_ENTRIES) }
    }
}
