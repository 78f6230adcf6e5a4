/*
 * Shared observable flags for whether the VPN runs, is busy, and its last error.
 */
package com.renvarix.accelerator.vpn

import kotlinx.coroutines.flow.MutableStateFlow

object VpnState {
    val running = MutableStateFlow(false)
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
}
