/*
 * Writes a sing-box config of the fetched kind, with a TUN inbound, DNS outbounds, DNS servers
 * given as address URLs and TLS fragment flags, and checks the runtime file patchConfigForAndroid
 * makes from it. Each patch writes a new file with a number in its name and deletes the previous
 * one. The checks then walk inbounds, outbounds, route, DNS and experimental.
 */
package com.aldefen.app.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class ConfigManagerTest {
    /**
     * Built on the Robolectric application, with a new instance for each test.
     */
    private val cm = ConfigManager(RuntimeEnvironment.getApplication())

    private val raw = """
    {"inbounds":[{"type":"tun","tag":"tun-in"}],
     "outbounds":[
       {"type":"vless","tag":"vless-reality","server":"198.51.100.7","packet_encoding":"xudp",
        "tls":{"enabled":true,"fragment":true,"record_fragment":true}},
       {"type":"dns","tag":"dns-out"},{"type":"dns"},{"type":"direct","tag":"direct"}],
     "route":{"auto_detect_interface":true,"rules":[
       {"protocol":"dns","outbound":"dns-out"},{"port":53,"outbound":"dns-out"},{"ip_is_private":true,"outbound":"direct"}]},
     "dns":{"servers":[
       {"tag":"doh","address":"https://dns.example/dns-query","detour":"vless-reality"},
       {"tag":"doh-bare","address":"https://1.1.1.1"},
       {"tag":"doq","address":"quic://dns.example:853"},
       {"tag":"dot","address":"tls://8.8.8.8:853","detour":"direct"},
       {"tag":"loc","address":"local"},
       {"tag":"block","address":"rcode://success"},
       {"tag":"udp","address":"udp://9.9.9.9:53"},
       {"tag":"plain","address":"1.0.0.1"},
       {"tag":"typed","type":"udp","server":"4.4.4.4","detour":"direct"}],
      "rules":[{"outbound":"any","server":"loc"},{"domain_suffix":["ru"],"server":"dot"}]},
     "experimental":{"cache_file":{"enabled":true}}}
    """

    /**
     * Patching must fail while no config is written. The 5 ms sleep between the next two patches
     * gives the second file a different number, so the test can see that the older one was
     * deleted.
     */
    @Test
    fun patchConfigForAndroidMakesTheRuntimeConfig() {
        // nothing fetched yet: no runtime config
        assertTrue(runCatching { cm.patchConfigForAndroid() }.isFailure)

        // Writes the raw config to the path the patch reads from.
        File(cm.getSingBoxConfigPath()).writeText(raw)
        val older = cm.patchConfigForAndroid()
        Thread.sleep(5)
        val path = cm.patchConfigForAndroid()
        assertFalse(File(older).exists())
        assertTrue(File(path).name.matches(Regex("singbox-android-\\d+\\.json")))
        val c = JSONObject(File(path).readText())

        val inbounds = c.getJSONArray("inbounds")
        assertEquals(1, inbounds.length())
        assertEquals("""{"type":"mixed","tag":"mixed-in","listen":"127.0.0.1","listen_port":2080}""", inbounds.getJSONObject(0).toString())

        val outbounds = c.getJSONArray("outbounds")
        // Both DNS outbounds, tagged or not, are dropped; vless and direct keep their order.
        assertEquals(listOf("vless", "direct"), (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("type") })
        val vless = outbounds.getJSONObject(0)
        assertFalse(vless.has("packet_encoding"))
        // packet_encoding and both fragment flags are removed, leaving only enabled.
        assertEquals("""{"enabled":true}""", vless.getJSONObject("tls").toString())

        val route = c.getJSONObject("route")
        assertFalse(route.has("auto_detect_interface"))
        // auto_detect_interface is removed, and the tag of the first DNS server, doh, becomes the
        // default domain resolver.
        assertEquals("doh", route.getString("default_domain_resolver"))
        val rules = route.getJSONArray("rules")
        // Two rules are added in front: a best-tcp route whose suffixes include googlevideo.com,
        // then a reject of UDP to port 443.
        assertEquals("best-tcp", rules.getJSONObject(0).getString("outbound"))
        assertTrue(rules.getJSONObject(0).getJSONArray("domain_suffix").toString().contains("googlevideo.com"))
        assertEquals("""{"network":"udp","port":443,"action":"reject"}""", rules.getJSONObject(1).toString())
        assertEquals("""{"protocol":"dns","action":"hijack-dns"}""", rules.getJSONObject(2).toString())
        // Rules that pointed at the dropped dns-out become hijack-dns actions; the private-IP rule
        // passes unchanged.
        assertEquals("""{"port":53,"action":"hijack-dns"}""", rules.getJSONObject(3).toString())
        assertEquals("""{"ip_is_private":true,"outbound":"direct"}""", rules.getJSONObject(4).toString())

        val dns = c.getJSONObject("dns")
        val servers = dns.getJSONArray("servers")
        val byTag = (0 until servers.length()).associate { servers.getJSONObject(it).let { s -> s.getString("tag") to s } }
        // Both sides are printed with keys in sorted order; the expected literals are written
        // alphabetically for that reason.
        fun check(tag: String, json: String) = assertEquals(JSONObject(json).toString(), JSONObject(byTag.getValue(tag).toString()).let { sorted(it) })
        // Addresses become type and server fields. https gets path /dns-query even when none is
        // given, and quic, tls and udp URLs split off server_port. A bare IP becomes udp without a
        // port, and every detour is removed.
        check("doh", """{"path":"/dns-query","server":"dns.example","tag":"doh","type":"https"}""")
        check("doh-bare", """{"path":"/dns-query","server":"1.1.1.1","tag":"doh-bare","type":"https"}""")
        check("doq", """{"server":"dns.example","server_port":853,"tag":"doq","type":"quic"}""")
        check("dot", """{"server":"8.8.8.8","server_port":853,"tag":"dot","type":"tls"}""")
        check("loc", """{"tag":"loc","type":"local"}""")
        check("block", """{"tag":"block","type":"rcode"}""")
        check("udp", """{"server":"9.9.9.9","server_port":53,"tag":"udp","type":"udp"}""")
        check("plain", """{"server":"1.0.0.1","tag":"plain","type":"udp"}""")
        check("typed", """{"server":"4.4.4.4","tag":"typed","type":"udp"}""")
        // The outbound condition is dropped from the first DNS rule; the second rule is kept as
        // is.
        assertEquals("""[{"server":"loc"},{"domain_suffix":["ru"],"server":"dot"}]""", dns.getJSONArray("rules").toString())

        val exp = c.getJSONObject("experimental")
        assertEquals("127.0.0.1:9090", exp.getJSONObject("clash_api").getString("external_controller"))
        assertTrue(exp.has("cache_file"))
    }

    /**
     * Rebuilds the object with its keys inserted in sorted order before printing it.
     */
    private fun sorted(o: JSONObject): String = JSONObject(o.keys().asSequence().sorted().associateWith { o.get(it) }).toString()
}
