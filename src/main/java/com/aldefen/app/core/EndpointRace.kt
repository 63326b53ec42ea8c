package com.aldefen.app.core

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Runs [action] against each endpoint in parallel and returns the first
 * successful result. Other executions are cancelled once one succeeds.
 *
 * @param endpoints endpoints to try.
 * @param timeoutMs hard cap on the entire race-list (default 12 s).
 * @param action performs the call against a single endpoint.
 * @return first successful [Result], or [Result.failure] with the last error.
 */
fun <T> raceEndpoints(
    endpoints: List<String>,
    timeoutMs: Long = 12_000L,
    action: (String) -> Result<T>
): Result<T> {
    // One thread per endpoint, so all of them start at once. newFixedThreadPool rejects zero
    // threads; with no endpoints the loop is skipped and the timeout failure is returned.
    val executor = Executors.newFixedThreadPool(endpoints.size.coerceAtLeast(1))
    try {
        val futures = endpoints.map { endpoint ->
            executor.submit(Callable { action(endpoint) })
        }
        // Marks futures already read, so each result is handled once.
        val completed = BooleanArray(futures.size)
        val failures = mutableListOf<Throwable>()
        var pending = futures.size
        // The deadline is checked only between 50 ms polls, so the real wait can run slightly past
        // timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs

        while (pending > 0 && System.currentTimeMillis() < deadline) {
            for ((i, future) in futures.withIndex()) {
                if (completed[i]) continue
                if (future.isDone) {
                    completed[i] = true
                    pending--
                    try {
                        // Does not block, because isDone was checked first.
                        val result = future.get()
                        if (result.isSuccess) {
                            futures.forEachIndexed { idx, f ->
                                if (idx != i) f.cancel(true)
                            }
                            return result
                        }
                        // Failure — record and keep racing the rest
                        val ex = result.exceptionOrNull()
                        // API errors end the race immediately.
                        if (ex is com.aldefen.app.core.ConnectApiException) {
                            futures.forEachIndexed { idx, f ->
                                if (idx != i) f.cancel(true)
                            }
                            return result
                        }
                        if (ex is Exception) failures += ex
                        else if (ex != null) failures += Exception(ex)
                    } catch (e: CancellationException) {
                        // Cancelled by the winner — non-fatal
                    } catch (e: ExecutionException) {
                        // This is reached only if action throws instead of returning a failed
                        // Result.
                        failures += (e.cause as? Exception) ?: Exception(e.cause ?: e)
                    } catch (e: Exception) {
                        failures += e
                    }
                }
            }
            // Brief pause to avoid hot-loop; check futures again shortly
            Thread.sleep(50)
        }

        // Interrupts actions still running at the deadline. The error returned is the last
        // recorded failure, if there is one, not the timeout.
        futures.forEach { it.cancel(true) }
        return Result.failure(
            failures.lastOrNull() ?: IOException("All endpoints timed out")
        )
    } finally {
        // Runs on every exit, including the early returns, so no pool thread outlives the call.
        executor.shutdownNow()
    }
}
