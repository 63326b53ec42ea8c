/*
 * Fetches a sing-box configuration and account data over HTTP, caches the raw config as
 * config/singbox-config.json under the app's files directory, and derives from it a runtime config
 * for a local proxy. Each network method builds one request per endpoint from ServerConfig, sends
 * the id from getDeviceId and an X-App-Key header, and hands that per-endpoint block to
 * raceEndpoints. fetchServerUUID and fetchAccountStatus turn a failed Result into null;
 * setDeviceName and checkTgLinked turn it into false. fetchConfigFromServer must succeed once
 * before the cache readers return data; patchConfigForAndroid throws if the cache is missing. The
 * patcher edits a parsed copy in memory and writes a new timestamped file, so the raw cache is
 * never changed by it.
 */
package com.aldefen.app.core

import android.content.Context
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Работа с конфигурацией sing-box и API VPN-сервера.
 *
 * ConfigManager отвечает за:
 *  - fetch сырого sing-box конфига с VPN-сервера (кэширует в singbox-config.json)
 *  - генерацию патченого sing-box конфига с локальным inbound на 127.0.0.1:2080
 *  - запросы статуса аккаунта, имени устройства и привязки TG
 */
class ConfigManager(private val context: Context) {

    /**
     * Public so callers share the same repository; doPostConnect also writes selectedServerId into
     * it when the server picks a server.
     */
    val serverRepository = ServerRepository(context)

    /**
     * Holds both the raw cache and the timestamped runtime configs; cleanupOldRuntimeConfigs
     * relies on them sharing this directory.
     */
    private val configDir = File(context.filesDir, "config")
    // Raw config from remote — cached to disk
    private val singboxRawConfigFile = File(configDir, "singbox-config.json")

    /**
     * Initialised once per class load, so the secret stays the same for the whole process and
     * differs after a restart.
     */
    companion object {
        /** Secret of the local Clash API, new in each app process; the app's own calls send it as a Bearer token. */
        val CLASH_API_SECRET: String = UUID.randomUUID().toString()
    }

    init {
        // Must exist before any writeText into configDir; the Boolean result is ignored because it
        // is false when the directory already exists.
        configDir.mkdirs()
    }

    /** Порт локального mixed-inbound (SOCKS5/HTTP) на 127.0.0.1. */
    val socks5Port: Int get() = 2080

    // ── Необработанный конфиг sing-box с сервера ─────────────────────────────

    /**
     * Возвращает первый непустой uuid из outbounds кэшированного конфига, или null.
     */
    fun getCachedUUID(): String? {
        return try {
            // A missing cache file makes readText throw, which the catch turns into null, the same
            // as a config without any uuid.
            val json = JSONObject(singboxRawConfigFile.readText())
            val outbounds = json.optJSONArray("outbounds") ?: return null
            for (i in 0 until outbounds.length()) {
                val o = outbounds.getJSONObject(i)
                // Checks every outbound regardless of type, so the first object with a non-empty
                // uuid wins, even if it is not VLESS.
                val uuid = o.optString("uuid", "")
                if (uuid.isNotEmpty()) return uuid
            }
            null
        } catch (_: Exception) { null }
    }

    /** Стирает кэшированный sing-box конфиг — возвращает источник к состоянию "нужен fetch". */
    fun clearCachedConfig() {
        // After this, getCachedUUID and getVlessServerIp return null and patchConfigForAndroid
        // throws until fetchConfigFromServer writes the file again.
        if (singboxRawConfigFile.exists()) singboxRawConfigFile.delete()
    }

    /** Возвращает путь к кэшированному sing-box конфигу с сервера. */
    fun getSingBoxConfigPath(): String = singboxRawConfigFile.absolutePath

    /**
     * Извлекает адрес VLESS-сервера (поле server) из кэшированного sing-box конфига.
     * Возвращает null, если файл ещё не скачан или адреса нет.
     */
    fun getVlessServerIp(): String? {
        return try {
            val json = JSONObject(singboxRawConfigFile.readText())
            val outbounds = json.optJSONArray("outbounds") ?: return null
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                // Unlike getCachedUUID, only outbounds whose type is exactly "vless" are
                // considered; the first with a non-empty server is returned.
                if (outbound.optString("type") != "vless") continue
                val server = outbound.optString("server", "")
                if (server.isNotEmpty()) return server
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The list comes straight from ServerConfig; nothing here filters it against the cached
     * config.
     */
    fun getAvailableProtocols(): List<String> = ServerConfig.PROTOCOL_NAMES

    // ── Загрузка с VPN-сервера ────────────────────────────────────────────────

    /**
     * Инициализирует устройство на VPN-сервере и получает свежий sing-box конфиг.
     * Блокирующий — вызывать из IO coroutine.
     */
    fun fetchConfigFromServer(): Result<Unit> {
        val deviceId = getDeviceId()
        // The body carries the selected server's id, but the response may name a different
        // server_id, which then replaces the selection.
        val selected = serverRepository.getSelectedServer()
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("platform", "android")
            put("server_id", selected.id)
        }
        // The raw Result from raceEndpoints is returned unchanged, so callers can inspect a
        // ConnectApiException on failure.
        return raceEndpoints(ServerConfig.apiEndpoints("/api/connect")) { endpoint ->
            doPostConnect(endpoint, body)
        }
    }

    private fun doPostConnect(endpoint: String, body: JSONObject): Result<Unit> {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.doOutput = true
        // use closes the writer and thereby the request body; responseCode below then sends the
        // request and reads the status line.
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        if (conn.responseCode != 200) {
            // A missing error body falls back to a text like "HTTP 403", which is not JSON, so the
            // plain Exception branch is taken.
            val raw = conn.errorStream?.let { it.bufferedReader().readText() }
                ?: "HTTP ${conn.responseCode}"
            conn.disconnect()
            // Any non-JSON error body, such as an HTML page, also lands in the plain Exception
            // branch with the raw text as message.
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
            return if (parsed != null) {
                Result.failure(
                    ConnectApiException(
                        code = parsed.optString("error", "connect_failed"),
                        message = parsed.optString("message", raw.ifBlank { "HTTP ${conn.responseCode}" }),
                        requiredPlanId = parsed.optString("required_plan", parsed.optString("required_plan_id", "")),
                        currentPlanId = parsed.optString("current_plan", parsed.optString("current_plan_id", "")),
                        serverId = parsed.optString("server_id", ""),
                    ),
                )
            } else {
                Result.failure(Exception(raw))
            }
        }
        val response = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        val json = JSONObject(response)
        // getJSONObject throws if singbox_config is absent; since the write comes later, the
        // previous cache is then left in place.
        val sbCfg = json.getJSONObject("singbox_config")
        val srvId = json.optString("server_id", "")
        if (srvId.isNotEmpty()) {
            serverRepository.selectedServerId = srvId
        }
        // The cache is written only after parsing succeeded, pretty-printed with an indent of 2;
        // this file is what every reader above parses.
        singboxRawConfigFile.writeText(sbCfg.toString(2))
        return Result.success(Unit)
    }

    /**
     * Запрашивает на сервере текущий VLESS UUID для данного устройства.
     * Возвращает null при ошибке или пустом uuid.
     */
    fun fetchServerUUID(): String? {
        // Encoded because it goes into a query string; the same is done in fetchAccountStatus and
        // checkTgLinked.
        val deviceId = URLEncoder.encode(getDeviceId(), "UTF-8")
        return raceEndpoints(ServerConfig.apiEndpoints("/api/config-version?device_id=$deviceId")) { endpoint ->
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode != 200) {
                val code = conn.responseCode
                conn.disconnect()
                return@raceEndpoints Result.failure(IOException("HTTP $code"))
            }
            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // optString yields "" for a missing uuid, which takeIf turns into null, so
            // success(null) and a failed request look the same to callers after getOrNull.
            val uuid = JSONObject(response).optString("uuid").takeIf { it.isNotEmpty() }
            Result.success(uuid)
        }.getOrNull()
    }

    /** Опрашивает сервер на состояние подписки. Возвращает null при ошибке. */
    fun fetchAccountStatus(): AccountStatus? {
        val deviceId = URLEncoder.encode(getDeviceId(), "UTF-8")
        return raceEndpoints(ServerConfig.apiEndpoints("/api/account/status?device_id=$deviceId")) { endpoint ->
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode != 200) {
                val code = conn.responseCode
                conn.disconnect()
                return@raceEndpoints Result.failure(IOException("HTTP $code"))
            }
            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // Each missing field gets a default, for example planId "trial" and byte counters 0,
            // so a sparse 200 response still yields an AccountStatus.
            val json = JSONObject(response)
            Result.success(
                AccountStatus(
                    active = json.optBoolean("active", false),
                    enabled = json.optBoolean("enabled", false),
                    expiresAt = json.optString("expires_at", ""),
                    planId = json.optString("plan_id", "trial"),
                    usedBytes = json.optLong("used_bytes", 0L),
                    maxBytes = json.optLong("max_bytes", 0L),
                    remainingBytes = json.optLong("remaining_bytes", 0L),
                    limitReached = json.optBoolean("limit_reached", false),
                    trafficUpdatedAt = json.optString("traffic_updated_at", ""),
                    balanceRub = json.optDouble("balance_rub", 0.0),
                    monthlyChargeRub = json.optInt("monthly_charge_rub", 0),
                    deviceName = json.optString("device_name", ""),
                ),
            )
        }.getOrNull()
    }

    fun setDeviceName(name: String): Boolean {
        val body = JSONObject().apply {
            put("device_id", getDeviceId())
            put("name", name)
        }
        return raceEndpoints(ServerConfig.apiEndpoints("/api/account/device-name")) { endpoint ->
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Any status other than 200 counts as failure, and getOrDefault below turns it into
            // false.
            val ok = conn.responseCode == 200
            conn.disconnect()
            if (ok) Result.success(true) else Result.failure(IOException("HTTP ${conn.responseCode}"))
        }.getOrDefault(false)
    }

    /**
     * Проверяет, привязан ли TG-аккаунт к данному device_id (через miniapp API).
     * Возвращает false при ошибке.
     */
    fun checkTgLinked(): Boolean {
        val deviceId = URLEncoder.encode(getDeviceId(), "UTF-8")
        // Uses the miniapp endpoints rather than the API ones and passes an explicit timeoutMs of
        // 10000 to raceEndpoints, while each connection gets 5000 ms to connect and 5000 ms to
        // read.
        return raceEndpoints(
            ServerConfig.miniappEndpoints("/api/device-tg-status?device_id=$deviceId"),
            timeoutMs = 10000L,
        ) { endpoint ->
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (conn.responseCode != 200) {
                val code = conn.responseCode
                conn.disconnect()
                return@raceEndpoints Result.failure(IOException("HTTP $code"))
            }
            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // A 200 response without tg_linked counts as not linked.
            Result.success(JSONObject(response).optBoolean("tg_linked", false))
        }.getOrDefault(false)
    }

    /**
     * Строит из кэшированного sing-box конфига версию для запуска на Android:
     * mixed-inbound на 127.0.0.1:2080, dns-outbound'ы заменены на hijack-dns,
     * правила для YouTube и UDP/443, DNS-серверы мигрированы в типизированный формат,
     * clash_api на 127.0.0.1:9090. Пишет результат в новый файл и возвращает его путь.
     */
    fun patchConfigForAndroid(): String {
        // Throws if the raw config was never fetched or is not valid JSON; the caller must handle
        // that.
        val src = JSONObject(singboxRawConfigFile.readText())

        // Inbounds: mixed на 127.0.0.1:2080.
        val inbounds = JSONArray().apply {
            put(JSONObject().apply {
                put("type", "mixed")
                put("tag", "mixed-in")
                put("listen", "127.0.0.1")
                put("listen_port", socks5Port)
            })
        }
        // Replaces every inbound from the server with this single mixed listener, so only loopback
        // port socks5Port accepts traffic.
        src.put("inbounds", inbounds)

        // Убираем dns-outbound'ы (их теги запоминаем для правил ниже).
        // У VLESS-outbound'ов удаляем packet_encoding, tls.fragment и tls.record_fragment.
        val dnsTagsSet = mutableSetOf<String>()
        src.optJSONArray("outbounds")?.let { outbounds ->
            val kept = JSONArray()
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                when {
                    ob.optString("type") == "dns" -> {
                        // A dns outbound without a tag is recorded as "dns-out", so rules that
                        // point at "dns-out" are still rewritten below.
                        dnsTagsSet += ob.optString("tag", "dns-out")
                    }
                    else -> {
                        // VLESS objects are edited in place, so these removals take effect even
                        // when the outbounds array itself is not replaced.
                        if (ob.optString("type") == "vless") {
                            ob.remove("packet_encoding")
                            ob.optJSONObject("tls")?.apply {
                                remove("fragment")
                                remove("record_fragment")
                            }
                        }
                        kept.put(ob)
                    }
                }
            }
            // The filtered array is needed only when a dns outbound was dropped; otherwise the
            // original array already holds the edited objects.
            if (dnsTagsSet.isNotEmpty()) src.put("outbounds", kept)
        }
        src.optJSONObject("route")?.remove("auto_detect_interface")
        // default_domain_resolver: тег первого DNS-сервера, иначе dns-local.
        run {
            // Creates route if missing, so the rule-prepending step further down always finds an
            // object.
            val routeCfg = src.optJSONObject("route") ?: JSONObject().also { src.put("route", it) }
            if (!routeCfg.has("default_domain_resolver")) {
                // Reads the servers before migration; tags survive migration because all other
                // keys are copied. Example: first server tagged "dns-remote" gives "dns-remote";
                // no dns, no servers or no tag gives "dns-local".
                val defaultResolver = src.optJSONObject("dns")
                    ?.optJSONArray("servers")
                    ?.let { servers ->
                        if (servers.length() == 0) null else servers.getJSONObject(0)
                    }
                    ?.optString("tag", "dns-local")
                    ?: "dns-local"
                routeCfg.put("default_domain_resolver", defaultResolver)
            }
        }
        // route.rules: outbound на dns-псевдо-аутбаунды ⇒ action: hijack-dns
        src.optJSONObject("route")?.optJSONArray("rules")?.let { oldRules ->
            val newRules = JSONArray()
            for (i in 0 until oldRules.length()) {
                val r = oldRules.getJSONObject(i)
                val ruleOutbound = r.optString("outbound", "")
                // Depends on dnsTagsSet being filled above. Example:
                // {"protocol":"dns","outbound":"dns-out"} becomes
                // {"protocol":"dns","action":"hijack-dns"}, keeping every other key.
                if (ruleOutbound in dnsTagsSet) {
                    newRules.put(JSONObject().apply {
                        for (k in r.keys()) {
                            if (k == "outbound") continue
                            put(k, r.get(k))
                        }
                        put("action", "hijack-dns");
                    })
                } else {
                    newRules.put(r)
                }
            }
            // Safe to use getJSONObject here because the enclosing chain only runs when route
            // exists.
            src.getJSONObject("route").put("rules", newRules)
        }
        // route.rules: в начало добавляем два правила, существующие сохраняем после них:
        //   1. домены YouTube → outbound "best-tcp"
        //   2. network: udp + port: 443 → action: reject
        run {
            val routeObj = src.optJSONObject("route") ?: JSONObject().also { src.put("route", it) }
            // Reads the rules already rewritten to hijack-dns, so those conversions are kept
            // behind the two new rules.
            val existingRules = routeObj.optJSONArray("rules") ?: JSONArray().also { routeObj.put("rules", it) }
            val yt = JSONObject().apply {
                put("domain_suffix", JSONArray(listOf(
                    "youtube.com", "youtu.be", "googlevideo.com",
                    "ytimg.com", "youtubei.googleapis.com", "ggpht.com",
                )))
                put("outbound", "best-tcp")
            }
            // Rejects UDP to port 443, the port QUIC uses, so that traffic cannot go out over UDP
            // there.
            val quicReject = JSONObject().apply {
                put("network", "udp")
                put("port", 443)
                put("action", "reject")
            }
            // newRules = [yt, quicReject] + existing
            val newRules = JSONArray()
            newRules.put(yt)
            newRules.put(quicReject)
            // Since sing-box checks route rules in order, the two new rules are tested before
            // every rule from the server.
            for (i in 0 until existingRules.length()) newRules.put(existingRules.get(i))
            routeObj.put("rules", newRules)
        }
        // DNS rules: удаляем поле outbound из правил.
        src.optJSONObject("dns")?.optJSONArray("rules")?.let { rules ->
            val newRules = JSONArray()
            for (i in 0 until rules.length()) {
                val r = rules.getJSONObject(i)
                // Only rules carrying outbound are copied; the rest are reused as the same
                // objects.
                if (r.has("outbound")) {
                    val copy = JSONObject()
                    for (k in r.keys()) {
                        if (k == "outbound") continue
                        copy.put(k, r.get(k))
                    }
                    newRules.put(copy)
                } else {
                    newRules.put(r)
                }
            }
            src.getJSONObject("dns").put("rules", newRules)
        }

        // Мигрируем DNS-серверы в типизированный формат и убираем у них detour.
        src.optJSONObject("dns")?.optJSONArray("servers")?.let { array ->
            val migrated = migrateDnsServers(array)
            for (i in 0 until migrated.length()) {
                // Runs after migration, so detour is dropped both from converted servers and from
                // servers that already had the typed format.
                migrated.getJSONObject(i).remove("detour")
            }
            src.getJSONObject("dns").put("servers", migrated)
        }

        // experimental.clash_api.external_controller = "127.0.0.1:9090"
        val exp = src.optJSONObject("experimental") ?: JSONObject().also { src.put("experimental", it) }
        // Existing clash_api and experimental keys are kept; only the two keys below are set.
        val clashApi = exp.optJSONObject("clash_api") ?: JSONObject().also { exp.put("clash_api", it) }
        // The controller listens only on loopback port 9090 and asks for the secret. Other clash_api
        // and experimental keys are kept.
        clashApi.put("external_controller", "127.0.0.1:9090")
        clashApi.put("secret", CLASH_API_SECRET)

        // Каждый раз пишем в новый файл, старые runtime-конфиги удаляем.
        val tmpFile = File(configDir, "singbox-android-${System.currentTimeMillis()}.json")
        tmpFile.writeText(src.toString(2))
        // Runs after the write, so the new file exists before older ones are deleted and is
        // excluded by name.
        cleanupOldRuntimeConfigs(tmpFile.name)
        return tmpFile.absolutePath
    }

    private fun cleanupOldRuntimeConfigs(currentFileName: String) {
        // The prefix filter keeps singbox-config.json, the raw cache, out of the deletion; delete
        // failures are ignored.
        configDir.listFiles { file ->
            file.isFile &&
                file.name.startsWith("singbox-android-") &&
                file.name.endsWith(".json") &&
                file.name != currentFileName
        }?.forEach { file ->
            runCatching { file.delete() }
        }
    }

    /**
     * Мигрирует DNS-серверы из формата с `address` (`address: "https://dns.cloudflare.com/dns-query"`)
     * в типизированный формат (`type: https, server: dns.cloudflare.com, path: /dns-query`).
     */
    private fun migrateDnsServers(oldServers: JSONArray): JSONArray {
        val newServers = JSONArray()
        for (i in 0 until oldServers.length()) {
            val s = oldServers.getJSONObject(i)
            // Servers without address, or with type already set, are passed through unchanged,
            // address included.
            if (!s.has("address") || s.has("type")) {
                // Already typed format, skip
                newServers.put(s)
                continue
            }
            val addr = s.getString("address")
            val out = JSONObject()
            // Copies tag, detour and any other keys, so only address is replaced by the typed
            // fields.
            for (k in s.keys()) { if (k != "address") out.put(k, s.get(k)) } // copy tag, detour, etc
            when {
                addr.startsWith("https://") -> {
                    // https://host/path → {"type":"https","server":"host","path":"/path"}
                    val withoutScheme = addr.removePrefix("https://")
                    val host = withoutScheme.substringBefore("/")
                    val path = withoutScheme.substringAfter("/", "")
                    out.put("type", "https")
                    // A port in the host, as in "dns.example:8443", is split off by putServer into
                    // server_port.
                    putServer(out, host)
                    out.put("path", if (path.isEmpty()) "/dns-query" else "/$path")
                }
                addr.startsWith("quic://") -> {
                    out.put("type", "quic")
                    putServer(out, addr.removePrefix("quic://"))
                }
                addr.startsWith("tls://") -> {
                    out.put("type", "tls")
                    putServer(out, addr.removePrefix("tls://"))
                }
                addr == "local" || addr == "rcode://success" -> {
                    // Only the type is set for these two; neither gets a server field.
                    out.put("type", if (addr == "local") "local" else "rcode")
                }
                else -> {
                    // Plain UDP
                    out.put("type", "udp")
                    putServer(out, addr.removePrefix("udp://"))
                }
            }
            newServers.put(out)
        }
        return newServers
    }

    /** "1.1.1.1", "dns.example:853", "[2001:db8::1]:53" or "2001:db8::1" as server and, if given, server_port. */
    private fun putServer(out: JSONObject, hostPort: String) {
        // A bracketed IPv6 host takes the text after "]:" as its port; exactly one colon means
        // host:port; zero or several colons, as in a bare IPv6 address, mean no port.
        val port = when {
            hostPort.startsWith("[") -> hostPort.substringAfter("]:", "")
            hostPort.count { it == ':' } == 1 -> hostPort.substringAfter(":")
            else -> ""
        }
        // Example: "dns.example:853" has port "853", so dropLast(4) removes ":853" and leaves
        // "dns.example"; "[2001:db8::1]:53" leaves "[2001:db8::1]".
        val host = if (port.isEmpty()) hostPort else hostPort.dropLast(port.length + 1)
        // Brackets are stripped only after the port is cut off, so "[2001:db8::1]:53" and
        // "[2001:db8::1]" both store "2001:db8::1".
        out.put("server", host.removePrefix("[").removeSuffix("]"))
        // A port that is not a number, as in "host:abc", still shortens the host to "host" but
        // adds no server_port.
        port.toIntOrNull()?.let { out.put("server_port", it) }
    }

    // ── Идентификация устройства ─────────────────────────────────────────────

    /** Возвращает идентификатор устройства в формате android-{ANDROID_ID в нижнем регистре}. */
    fun getDeviceId(): String = "android-${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).lowercase()}"
}
