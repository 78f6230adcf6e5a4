/*
 * Runs engine start and stop calls one at a time under a mutex and tracks a single owner by
 * identity. Starting with a new owner first runs the previous owner's close. stop tears down only
 * when its caller is still the owner.
 */
package com.renvarix.accelerator.vpn

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class VpnEngineCoordinator {
    private var owner: Any? = null
    private var closeOwner: (suspend () -> Unit)? = null
    private val mutex = Mutex()

    suspend fun start(
        owner: Any,
        isCurrent: () -> Boolean,
        close: suspend () -> Unit,
        action: suspend () -> Unit,
    ) = mutex.withLock {
        // Checked inside the lock, so a request that became stale while waiting is dropped.
        if (!isCurrent()) return@withLock
        if (this.owner !== owner) {
            closeOwner?.invoke()
            this.owner = owner
            closeOwner = close
        }
        action()
    }

    suspend fun stop(owner: Any) {
        mutex.withLock {
            if (this.owner === owner) {
                closeOwner?.invoke()
                this.owner = null
                closeOwner = null
            }
        }
    }
}
