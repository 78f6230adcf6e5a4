/*
 * Drives the connection screen and the VPN service together. The test taps connect, then plays the
 * system's part by building YaliVpnService with the intent the screen started and delivering the
 * command. Checks cover the config the engine received, VpnState and VpnStats through connect and
 * disconnect, an engine error shown on screen, applyChoices on its own, and NetMonitor keeping the
 * first available network.
 */
package com.renvarix.accelerator

import android.net.ConnectivityManager
import android.net.LinkProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import com.renvarix.accelerator.vpn.NetMonitor
import com.renvarix.accelerator.vpn.VpnState
import com.renvarix.accelerator.vpn.VpnStats
import com.renvarix.accelerator.vpn.YaliVpnService
import com.renvarix.accelerator.vpn.applyChoices
import io.nekohasekai.libbox.InterfaceUpdateListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class VpnTest : AppTest() {
    /**
     * One selector, proxy, over two direct outbounds, and a route with one rule. Rule mode must
     * keep that rule; global mode must empty it.
     */
    private val config = """{"outbounds":[{"type":"selector","tag":"proxy","outbounds":["香港 01","日本 01"],"default":"香港 01"},
        {"type":"direct","tag":"香港 01"},{"type":"direct","tag":"日本 01"}],
        "route":{"rules":[{"domain_suffix":["cn"],"outbound":"direct"}],"final":"direct"}}"""

    private fun serve(configText: String) {
        signIn()
        ok("GET /api/v1/subscription/token", """{"token":"t1"}""")
        plain("GET /s/t1", configText)
    }

    /**
     * The connect button, told apart from selectable items, such as the tab, that also read 连接.
     */
    private fun connectButton() = compose.onNode(hasText("连接") and !isSelectable())

    /** Taps the button and plays the system's part: the service gets the intent the screen sent. */
    private fun connect() = Robolectric.buildService(YaliVpnService::class.java, startedService()).create().startCommand(0, 1)
    /**
     * Takes the next started-service intent off Robolectric's queue; it is null if none was
     * started.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun connectRunsTheEngineWithTheChosenNodeAndModeThenDisconnects() {
        serve(config)
        launch()
        // The second node is chosen so that a change of default shows in the config.
        click("日本 01")
        // 智能 keeps the config's rules, as the single rule left below shows.
        click("智能")
        connectButton().performClick()
        val service = connect()
        compose.waitUntil(5000) { VpnState.running.value }
        waitFor("已连接")
        assertTrue(VpnStats.connectedSince.value > 0)
        // The config the service's engine was built from, after applyChoices.
        val got = JSONObject(service.get().box!!.configContent)
        // The selector is still the first outbound after rewriting.
        val selector = got.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("日本 01", selector.getString("default"))
        assertEquals(1, got.getJSONObject("route").getJSONArray("rules").length())

        click("断开")
        // Disconnecting sends an ACTION_STOP intent, which is delivered to the same service
        // instance as a second command.
        val stop = startedService()
        assertEquals(YaliVpnService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        compose.waitUntil(5000) { !VpnState.running.value && !VpnState.busy.value }
        waitFor("未连接")
        // connectedSince is back to 0 after VpnStats.reset.
        assertEquals(0L, VpnStats.connectedSince.value)
        assertNull(service.get().box)
        // onStopped ended the service through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun configTheEngineRefusesShowsItsError() {
        // Text that does not parse passes through applyChoices unchanged, so the engine's own
        // decode error is what appears.
        serve("not a config")
        launch()
        connectButton().performClick()
        val service = connect()
        compose.waitUntil(5000) { VpnState.error.value != null }
        // The error text comes from the engine and begins with "decode config".
        assertTrue(VpnState.error.value!!.startsWith("decode config"))
        waitFor(VpnState.error.value!!)
        assertFalse(VpnState.running.value)
        // A failed start still stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun signedOutWithoutTrialTheButtonStartsNothing() {
        launch()
        connectButton().performClick()
        waitToast("请先登录或领取免费试用")
        // No service intent was started at all.
        assertNull(startedService())
    }

    @Test
    fun globalModeSendsEverythingToTheSelectorAndUnknownNodesKeepTheDefault() {
        // 德国 01 is not listed by the selector, so the default stays 香港 01. Global mode empties the
        // rules and sets final to the selector tag proxy.
        val got = JSONObject(applyChoices(config, "德国 01", "global"))
        assertEquals("香港 01", got.getJSONArray("outbounds").getJSONObject(0).getString("default"))
        assertEquals(0, got.getJSONObject("route").getJSONArray("rules").length())
        assertEquals("proxy", got.getJSONObject("route").getString("final"))
    }

    @Test
    fun aSecondAvailableNetworkDoesNotReplaceTheTrackedOne() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetwork.newInstance(101)
        val mobile = ShadowNetwork.newInstance(102)
        // Two networks with different interface names, so the reported name shows which one is
        // tracked.
        cm.setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })
        cm.setLinkProperties(mobile, LinkProperties().apply { interfaceName = "rmnet0" })
        NetMonitor.start(app)
        // NetMonitor registers exactly one callback.
        val callback = cm.networkCallbacks.single()
        callback.onAvailable(wifi)
        // The second onAvailable must not replace wlan0.
        callback.onAvailable(mobile)
        var told = ""
        // The listener is set after both networks have arrived, and the assertion shows that it
        // was told wlan0.
        NetMonitor.setListener(object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                told = interfaceName
            }
        })
        NetMonitor.stop()
        assertEquals("wlan0", told)
    }
}
