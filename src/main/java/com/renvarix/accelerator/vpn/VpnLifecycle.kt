/*
 * Turns start, stop and close requests into one coroutine transition at a time and reports phases
 * through callbacks. Each request bumps a generation under the gate lock and cancels the prior
 * job, so a superseded job finds its id stale and reports nothing. Starts run inside
 * coordinator.start, while stops and close go through coordinator.stop. After close, every request
 * returns early.
 */
package com.renvarix.accelerator.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class VpnLifecycle(
    private val scope: CoroutineScope,
    private val coordinator: VpnEngineCoordinator,
    private val startEngine: suspend () -> Unit,
    private val stopEngine: suspend () -> Unit,
    private val onPhase: (Phase) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val onStopped: () -> Unit,
) {
    enum class Phase {
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED
    }

    private val gate = Any()
    private var desiredRunning = false
    /**
     * Every request increments this, and a job reports only while its captured id still matches:
     * start takes 1, a later stop makes 2, and the start job's RUNNING is dropped.
     */
    private var generation = 0L
    private var transition: Job? = null
    private var closed = false

    private fun isCurrent(id: Long): Boolean =
        synchronized(gate) { !closed && generation == id }

    fun start(restart: Boolean = false) {
        synchronized(gate) {
            // A repeated start while running is already wanted is ignored unless restart is set.
            if (closed || (desiredRunning && !restart)) return
            desiredRunning = true
            val id = ++generation
            transition?.cancel()
            onPhase(Phase.STARTING)
            transition = scope.launch {
                coordinator.start(
                    owner = this@VpnLifecycle,
                    isCurrent = { isCurrent(id) },
                    close = stopEngine,
                ) {
                    try {
                        stopEngine()
                        // Keeps a cancelled, superseded start from going on to the next engine
                        // step.
                        currentCoroutineContext().ensureActive()
                        startEngine()
                        currentCoroutineContext().ensureActive()
                        synchronized(gate) {
                            if (isCurrent(id)) onPhase(Phase.RUNNING)
                        }
                    } catch (canceled: CancellationException) {
                        // Cleanup must run even though the job is cancelled, so it is shielded
                        // from cancellation before the cancellation is rethrown.
                        withContext(NonCancellable) { stopEngine() }
                        throw canceled
                    } catch (error: Exception) {
                        stopEngine()
                        synchronized(gate) {
                            if (isCurrent(id)) {
                                // Clearing the wish to run lets a later start() go ahead instead
                                // of being ignored.
                                desiredRunning = false
                                onPhase(Phase.STOPPED)
                                onFailure(error)
                                onStopped()
                            }
                        }
                    }
                }
            }
        }
    }

    fun stop() {
        synchronized(gate) {
            if (closed) return
            desiredRunning = false
            val id = ++generation
            transition?.cancel()
            onPhase(Phase.STOPPING)
            transition = scope.launch {
                coordinator.stop(this@VpnLifecycle)
                synchronized(gate) {
                    if (isCurrent(id)) {
                        onPhase(Phase.STOPPED)
                        onStopped()
                    }
                }
            }
        }
    }

    fun close() {
        synchronized(gate) {
            if (closed) return
            closed = true
            // Makes any in-flight job's id stale so it reports no further phases.
            generation++
            transition?.cancel()
            onPhase(Phase.STOPPED)
            scope.launch {
                try {
                    coordinator.stop(this@VpnLifecycle)
                } finally {
                    // Cancelled in finally, after coordinator.stop, so the scope ends even if
                    // stopping throws.
                    scope.cancel()
                }
            }
        }
    }
}
