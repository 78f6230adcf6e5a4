// Stand-in for the VPN engine's Android binding (package io.nekohasekai.libbox), which no registry
// serves. It holds only the members this app calls: it reads the config it is given, calls back the
// platform hooks the service hands it, and moves no packets.
package io.nekohasekai.libbox

import org.json.JSONObject

/** Told the name and index of the current default network interface. */
interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

/** What the host app provides to the engine. */
interface PlatformInterface {
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
}

object Libbox {
    /** Checks the config and returns a service that is not started yet. */
    fun newService(configContent: String, platform: PlatformInterface): BoxService {
        val config = try { JSONObject(configContent) } catch (e: Exception) {
            throw Exception("decode config: ${e.message}")
        }
        val outbounds = config.optJSONArray("outbounds")
        // A config with no outbounds is rejected in this stub, unlike the real engine, which
        // accepts it and falls back to a default direct outbound.
        if (outbounds == null || outbounds.length() == 0) throw Exception("decode config: no outbounds")
        return BoxService(configContent, platform)
    }
}

class BoxService internal constructor(val configContent: String, private val platform: PlatformInterface) {
    // Moves no packets, so the interface it is told of binds nothing.
    private val monitor = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) = Unit
    }

    fun start() = platform.startDefaultInterfaceMonitor(monitor)

    fun close() = platform.closeDefaultInterfaceMonitor(monitor)
}
