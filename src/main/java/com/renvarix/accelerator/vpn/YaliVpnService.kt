/*
 * An Android VpnService that also acts as the engine's PlatformInterface. Start and stop intents
 * go to a VpnLifecycle, which runs startEngine and stopEngine on an IO scope and reports each
 * phase back. The phase callbacks mirror that state into VpnState and VpnStats for the screens,
 * and the stop callback ends the service. NetMonitor is started before the lifecycle is built and
 * stopped only after it is closed.
 */
package com.renvarix.accelerator.vpn

import android.content.Intent
import android.net.VpnService
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 加速服务：按 start / stop 命令启停引擎，状态写入 VpnState 与 VpnStats。 */
class YaliVpnService : VpnService(), PlatformInterface {
    private lateinit var lifecycle: VpnLifecycle
    /**
     * The running engine, or null when there is none. startEngine sets it and stopEngine clears
     * it; VpnTest reads it to inspect the config.
     */
    internal var box: BoxService? = null

    override fun onCreate() {
        super.onCreate()
        NetMonitor.start(this)
        // With SupervisorJob, a failed child does not cancel the scope, so one failed start does
        // not block later commands.
        lifecycle = VpnLifecycle(CoroutineScope(SupervisorJob() + Dispatchers.IO), coordinator,
            startEngine = ::startEngine, stopEngine = ::stopEngine,
            onPhase = { phase ->
                VpnState.busy.value = phase == VpnLifecycle.Phase.STARTING || phase == VpnLifecycle.Phase.STOPPING
                VpnState.running.value = phase == VpnLifecycle.Phase.RUNNING
                if (phase == VpnLifecycle.Phase.RUNNING) VpnStats.connectedSince.value = System.currentTimeMillis()
            },
            onFailure = { VpnState.error.value = it.message ?: "连接失败" },
            onStopped = { VpnStats.reset(); stopSelf() })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent except ACTION_STOP counts as a start, including a null intent. The previous
        // error is cleared first so it does not stay on screen.
        if (intent?.action == ACTION_STOP) lifecycle.stop() else {
            VpnState.error.value = null
            lifecycle.start()
        }
        // START_NOT_STICKY tells the system not to recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        lifecycle.close()
        NetMonitor.stop()
        super.onDestroy()
    }

    private suspend fun startEngine() {
        val session = Session(this)
        // The subscription is fetched for the current session, then rewritten with the stored node
        // and mode. A fetch error propagates out of startEngine.
        val config = applyChoices(Backend.currentSubscription(session), session.selectedNode, session.proxyMode)
        // box is assigned only after start returns, so an engine that fails to build or start is
        // never stored. Text the engine cannot decode, such as "not a config", fails here.
        box = Libbox.newService(config, this).also { it.start() }
    }

    private suspend fun stopEngine() {
        // With no engine, this only sets the field to null again.
        box?.close()
        box = null
    }

    /**
     * The engine's default-interface monitor is delegated to the process-wide NetMonitor. Closing
     * it clears the listener, whichever listener is passed.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = NetMonitor.setListener(listener)

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = NetMonitor.setListener(null)

    companion object {
        const val ACTION_STOP = "com.renvarix.accelerator.STOP"
        // Kept in the companion, so every instance of the service shares one coordinator instead
        // of getting a new one in each onCreate.
        private val coordinator = VpnEngineCoordinator()
    }
}
