package com.aldefen.app.core

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EndpointRaceTest {
    @Test
    fun firstSuccessWinsApiErrorEndsTheRaceLastFailureOrTimeoutComesBack() {
        // the fastest success wins, whatever its place in the list
        val win = raceEndpoints(listOf("slow", "fast", "broken")) { e ->
            when (e) {
                "slow" -> { Thread.sleep(400); Result.success(e) }
                "fast" -> { Thread.sleep(50); Result.success(e) }
                else -> Result.failure(IOException(e))
            }
        }
        assertEquals("fast", win.getOrNull())

        // a refusal of the API ends the race at once, even with a success still coming
        val refusal = ConnectApiException("plan_required", "no")
        val refused = raceEndpoints(listOf("a", "b")) { e ->
            if (e == "a") Result.failure(refusal) else { Thread.sleep(600); Result.success(e) }
        }
        assertSame(refusal, refused.exceptionOrNull())

        // every endpoint failing: the last failure recorded comes back
        val failed = raceEndpoints<String>(listOf("a", "b")) { e ->
            Thread.sleep(if (e == "a") 10 else 150)
            Result.failure(IOException("down $e"))
        }
        assertEquals("down b", failed.exceptionOrNull()?.message)

        // nothing answers within the time: a timeout failure, well before the endpoints finish
        val t0 = System.currentTimeMillis()
        val timedOut = raceEndpoints(listOf("a"), timeoutMs = 200) { Thread.sleep(5_000); Result.success(it) }
        assertEquals("All endpoints timed out", timedOut.exceptionOrNull()?.message)
        assertTrue(System.currentTimeMillis() - t0 < 2_000)
    }
}
