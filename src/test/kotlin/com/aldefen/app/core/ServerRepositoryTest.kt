package com.aldefen.app.core

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class ServerRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = ServerRepository(app)

    /** The list as the API last sent it (the cache fetchServers keeps). */
    private fun cached(json: String) =
        app.getSharedPreferences("server_prefs", Context.MODE_PRIVATE).edit().putString("cached_servers_json", json).commit()

    @Test
    fun parsesBothFormsOrdersNormalisesPlansAndFallsBackOnSelection() {
        // no cache: the default server
        assertEquals(listOf("fi-1"), repo.getCachedServers().map { it.id })
        assertEquals("fi-1", repo.getSelectedServer().id)

        cached(
            """[{"id":"b","name":"Бельгия"},{"id":"a2","name":"Австрия"},{"id":"a1","name":"Австрия"},
               "junk",{"id":"d","name":"Я","tags":["default"]},{"id":"w","name":"Альфа","type":"relay"},
               {"id":"p","name":"Польша","required_plan_id":" Premium "},{"id":"g","name":"Гана","required_plan_id":"gold"},
               {"id":"s","name":"Сербия","tags":["Standard"]},{"id":"x","name":"Хорватия","tags":["whitelist"]}]"""
        )
        val list = repo.getCachedServers()
        // whitelist bypass first, then default, then by Russian collation with the id breaking ties
        assertEquals(listOf("w", "x", "d", "a1", "a2", "b", "g", "p", "s"), list.map { it.id })
        val plans = list.associate { it.id to it.requiredPlanId }
        assertEquals(mapOf("p" to "premium", "g" to "trial", "s" to "standard", "x" to "premium", "b" to "trial"), plans.filterKeys { it in "pgsxb" })

        cached("""{"servers":[{"id":"nl-1","name":"Нидерланды","country_code":"NL","ip":"192.0.2.1"}]}""")
        assertEquals("192.0.2.1", repo.getCachedServers().single().ip)
        // nothing selected: the first; a selection gone from the list still stands
        assertEquals("nl-1", repo.getSelectedServer().id)
        repo.selectedServerId = "gone-1"
        assertEquals("gone-1" to "??", repo.getSelectedServer().let { it.id to it.countryCode })
    }
}
