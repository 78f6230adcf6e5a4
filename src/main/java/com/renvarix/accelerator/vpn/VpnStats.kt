/*
 * Shared traffic and connection values held as observable state flows.
 */
package com.renvarix.accelerator.vpn

import kotlinx.coroutines.flow.MutableStateFlow

object VpnStats {
    val downlink = MutableStateFlow(0L)
    val uplink = MutableStateFlow(0L)
    /**
     * reset() restores -1 here, while the other fields return to 0.
     */
    val delayMs = MutableStateFlow(-1)
    val connectedSince = MutableStateFlow(0L)

    fun reset() {
        downlink.value = 0L
        uplink.value = 0L
        delayMs.value = -1
        connectedSince.value = 0L
    }
}
