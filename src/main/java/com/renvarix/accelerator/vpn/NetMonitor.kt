/*
 * Keeps one network with internet access that is not a VPN as the tracked network, and reports it
 * to a single listener. start stores the manager that pickAny and push read, and registers a
 * callback that updates the tracked network. setListener and the callback both call push. Before
 * start, cm is null, so setListener can only report no interface (index -1).
 */
package com.renvarix.accelerator.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Tracks the current default (non-VPN, internet-capable) network and reports its
 * interface name and index to the registered [InterfaceUpdateListener].
 */
object NetMonitor {
    /**
     * Set by start and left in place by stop; while it is null, pickAny returns null and push
     * reports no interface.
     */
    private var cm: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var defaultNetwork: Network? = null
    private var listener: InterfaceUpdateListener? = null

    fun start(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm = manager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Fires for every matching network: a later one never replaces the tracked one.
                if (defaultNetwork == null) {
                    defaultNetwork = network
                    push()
                }
            }

            // Also claims the first matching network when nothing is tracked, for example after
            // onLost found no replacement.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (defaultNetwork == null) {
                    defaultNetwork = network
                    push()
                }
            }

            override fun onLost(network: Network) {
                if (network == defaultNetwork) {
                    // Falls back to the first matching network the manager still lists; if there
                    // is none, push reports no interface.
                    defaultNetwork = pickAny()
                    push()
                }
            }
        }
        callback = cb
        // A failed registration is swallowed, but callback stays set, so stop still tries to
        // unregister it.
        runCatching { manager.registerNetworkCallback(request, cb) }
    }

    private fun pickAny(): Network? {
        val manager = cm ?: return null
        return manager.allNetworks.firstOrNull { net ->
            val caps = manager.getNetworkCapabilities(net) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
    }

    fun stop() {
        // Does nothing unless start stored a callback.
        val cb = callback ?: return
        runCatching { cm?.unregisterNetworkCallback(cb) }
        callback = null
        listener = null
        defaultNetwork = null
    }

    fun setListener(l: InterfaceUpdateListener?) {
        listener = l
        // Polls for a network so a newly set listener gets a real interface at once instead of
        // waiting for a callback.
        if (defaultNetwork == null) defaultNetwork = pickAny()
        push()
    }

    private fun push() {
        val l = listener ?: return
        val network = defaultNetwork
        val manager = cm
        if (network == null || manager == null) {
            runCatching { l.updateDefaultInterface("", -1, false, false) }
            return
        }
        val props = manager.getLinkProperties(network)
        val name = props?.interfaceName
        if (name == null) {
            runCatching { l.updateDefaultInterface("", -1, false, false) }
            return
        }
        // Resolve the interface index; -1 when it cannot be determined.
        val index = runCatching { NetworkInterface.getByName(name)?.index ?: -1 }.getOrDefault(-1)
        // Listener exceptions are swallowed so they do not escape into the connectivity callback.
        runCatching { l.updateDefaultInterface(name, index, false, false) }
    }
}
