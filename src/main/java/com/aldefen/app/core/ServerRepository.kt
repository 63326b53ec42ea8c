/*
 * Keeps the VPN server list and the user's chosen server in private SharedPreferences.
 * fetchServers downloads JSON from the endpoints ServerConfig supplies and parses it. It stores
 * the raw JSON only when parsing yields at least one server. getCachedServers and
 * getSelectedServer reparse that stored JSON on every call, so no parsed list is held in memory.
 * Parsing accepts a bare array or an object with a "servers" array, fills missing fields with
 * defaults, derives a plan from tags and sorts the result; with no cache, a built-in default
 * server stands in.
 */
package com.aldefen.app.core

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the VPN server list by racing the API endpoints and caches it.
 *
 * Features:
 * - Local cache — servers available offline/on slow connections
 * - Server selection persistence
 */
class ServerRepository(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("server_prefs", Context.MODE_PRIVATE)

    /**
     * Reads and writes go straight to prefs with no in-memory copy; apply writes asynchronously,
     * and assigning null clears the stored choice.
     */
    var selectedServerId: String?
        get() = prefs.getString(KEY_SELECTED_SERVER_ID, null)
        set(value) = prefs.edit().putString(KEY_SELECTED_SERVER_ID, value).apply()

    /** Returns locally cached servers (for instant UI), or defaults. */
    fun getCachedServers(): List<VpnServer> {
        // The default server appears only when the key is absent; stored JSON that parses to
        // nothing yields an empty list here.
        val json = prefs.getString(KEY_CACHED_SERVERS, null)
            ?: return listOf(defaultServer())
        return parseServers(json)
    }

    /** Fetch servers by racing the API endpoints; a non-empty result is cached. */
    fun fetchServers(): Result<List<VpnServer>> {
        return raceEndpoints(endpoints = ServerConfig.apiEndpoints("/api/servers")) { endpoint ->
            try {
                val json = doGet(endpoint)
                val servers = parseServers(json)
                // An empty parse, including unparseable JSON, counts as failure, so the previous
                // cache is kept rather than overwritten.
                if (servers.isEmpty()) {
                    Result.failure(IOException("Empty server list"))
                } else {
                    // The raw body is cached, not the parsed list, so later reads reparse it with
                    // the same defaults and sort order.
                    prefs.edit().putString(KEY_CACHED_SERVERS, json).apply()
                    Result.success(servers)
                }
            } catch (e: IOException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /** Get the selected server, or the first available, or default. */
    fun getSelectedServer(): VpnServer {
        val servers = getCachedServers()
        val selectedId = selectedServerId
        if (selectedId != null) {
            // A stored id missing from the current list still yields a placeholder server named by
            // its id, so the selection survives list changes.
            return servers.find { it.id == selectedId } ?: VpnServer(
                id = selectedId, name = selectedId, countryCode = "??", flag = "🌐", type = "direct", tags = emptyList()
            )
        }
        // An empty list from an unusable cache also falls back to the default server.
        return servers.firstOrNull() ?: defaultServer()
    }

    /** HTTP GET with app key */
    private fun doGet(endpoint: String): String {
        // Connect and read each get their own 8-second limit.
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            connectTimeout = 8000
            readTimeout = 8000
        }

        // Any status other than exactly 200 throws, with the error body or a message like "HTTP
        // 503" when there is no error stream.
        if (conn.responseCode != 200) {
            val errorBody = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP ${conn.responseCode}"
            conn.disconnect()
            throw Exception(errorBody)
        }

        val body = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        return body
    }

    /**
     * Parse server JSON — either a plain array or an object with a "servers" array;
     * defensive against missing/null fields
     */
    private fun parseServers(json: String): List<VpnServer> {
        // A top-level array is tried first; failing that, an object's "servers" array; anything
        // else, or an object lacking that array, gives an empty list.
        val arr = try {
            JSONArray(json)
        } catch (_: Exception) {
            try {
                JSONObject(json).optJSONArray("servers") ?: return emptyList()
            } catch (_: Exception) {
                return emptyList()
            }
        }
        return try {
            val servers = mutableListOf<VpnServer>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped without failing the parse.
                val obj = arr.optJSONObject(i) ?: continue
                val tags = buildList {
                    val tagsArr = obj.optJSONArray("tags")
                    if (tagsArr != null) {
                        for (j in 0 until tagsArr.length()) {
                            add(tagsArr.optString(j))
                        }
                    }
                }
                // An explicit required_plan_id wins over tags before normalizing: " Premium "
                // becomes "premium", "gold" becomes "trial", and a missing field with tags
                // ["Whitelist"] becomes "premium".
                servers += VpnServer(
                    id = obj.optString("id", "unknown"),
                    name = obj.optString("name", "Unknown"),
                    description = obj.optString("description", ""),
                    countryCode = obj.optString("country_code", "??"),
                    flag = obj.optString("flag", "🌐"),
                    type = obj.optString("type", "direct"),
                    tags = tags,
                    requiredPlanId = normalizePlanId(
                        obj.optString("required_plan_id", deriveRequiredPlanId(tags))
                    ),
                    ip = obj.optString("ip", "")
                )
            }
            // Whitelist-bypass servers sort first, then default ones, then the rest; ties break by
            // Russian-collated name, then by id, so the order is deterministic.
            servers.sortedWith { left, right ->
                val priorityCompare = serverSortPriority(left).compareTo(serverSortPriority(right))
                if (priorityCompare != 0) {
                    priorityCompare
                } else {
                    val nameCompare = serverNameCollator.compare(left.name, right.name)
                    if (nameCompare != 0) nameCompare else left.id.compareTo(right.id)
                }
            }
        } catch (_: Exception) {
            // Any exception while building entries discards the whole list rather than returning a
            // partial one.
            emptyList()
        }
    }

    private fun serverSortPriority(server: VpnServer): Int {
        return when {
            server.isWhitelistBypass -> 0
            server.isDefault -> 1
            else -> 2
        }
    }

    /**
     * Only the three known plan ids pass through; null, blank or unknown values become "trial".
     */
    private fun normalizePlanId(planId: String?): String {
        return when (planId?.trim()?.lowercase()) {
            "trial", "standard", "premium" -> planId.trim().lowercase()
            else -> "trial"
        }
    }

    /**
     * Premium outranks standard, and a whitelist tag also requires premium, so
     * ["standard","premium"] gives "premium".
     */
    private fun deriveRequiredPlanId(tags: List<String>): String {
        val normalizedTags = tags.map { it.trim().lowercase() }
        return when {
            "premium" in normalizedTags || "whitelist" in normalizedTags -> "premium"
            "standard" in normalizedTags -> "standard"
            else -> "trial"
        }
    }

    /** Fallback default server when no cache exists */
    private fun defaultServer(): VpnServer {
        return VpnServer(
            id = "fi-1",
            name = "Финляндия – 1",
            countryCode = "FI",
            flag = "🇫🇮",
            type = "direct",
            tags = listOf("default"),
            requiredPlanId = "trial"
        )
    }

    companion object {
        private const val KEY_SELECTED_SERVER_ID = "selected_server_id"
        private const val KEY_CACHED_SERVERS = "cached_servers_json"
        /**
         * Names are ordered by Russian-locale collation rather than raw code-point order, and this
         * one Collator is shared by all instances.
         */
        private val serverNameCollator = Collator.getInstance(Locale("ru", "RU"))
    }
}
