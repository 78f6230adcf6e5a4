/*
 * Builds the connection page from the flows in VpnState and VpnStats, so the button text, error
 * line and stats follow whatever YaliVpnService publishes. toggle starts or stops that service
 * through intents and asks for VPN consent first when needed. Node names are read once from the
 * current subscription. The mode and node choices are written straight into the session and apply
 * to the next connection, not the running one.
 */
package com.renvarix.accelerator.ui

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import com.renvarix.accelerator.vpn.VpnState
import com.renvarix.accelerator.vpn.VpnStats
import com.renvarix.accelerator.vpn.YaliVpnService
import com.renvarix.accelerator.vpn.selectorNodes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These colours are private to this file. Each screen keeps its own copy.
 */
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)
private val Red = Color(0xFFD9463E)

/** 毫秒 → "hh:mm:ss" */
private fun fmtDuration(ms: Long): String {
    // Only whole seconds are kept, truncated: 3,725,900 ms gives 3,725 s, shown as 01:02:05. Hours
    // do not wrap at 24, so 90,000 s shows as 25:00:00.
    val s = ms / 1000
    return "%02d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
}

/**
 * 连接页：账号行、连接按钮与实时状态、免费试用入口、节点与模式（下次连接生效）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    session: Session,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onLogout: () -> Unit,
    onChanged: () -> Unit,
    onPlans: () -> Unit,
    onDiscover: () -> Unit,
    onTrial: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes on every emission, so this screen never polls the service for its
    // state.
    val running by VpnState.running.collectAsState()
    val busy by VpnState.busy.collectAsState()
    val error by VpnState.error.collectAsState()
    val since by VpnStats.connectedSince.collectAsState()
    val up by VpnStats.uplink.collectAsState()
    val down by VpnStats.downlink.collectAsState()
    val delayMs by VpnStats.delayMs.collectAsState()
    // Node names start empty and are filled once. Any failure while reading the subscription or
    // parsing the selectors leaves the list empty, which shows the no-nodes text.
    var nodes by remember { mutableStateOf<List<String>>(emptyList()) }
    // node and mode mirror the saved session values, so the chips highlight the stored choice on
    // entry.
    var node by remember { mutableStateOf(session.selectedNode) }
    var mode by remember { mutableStateOf(session.proxyMode) }
    // now drives only the duration display. It is refreshed every second while connected.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    LaunchedEffect(Unit) {
        // The load runs once per entry into composition, and only if the session canAccelerate at
        // that moment.
        if (session.canAccelerate) {
            nodes = runCatching { selectorNodes(Backend.currentSubscription(session)) }.getOrDefault(emptyList())
        }
    }
    LaunchedEffect(running) {
        // A new value of running cancels the previous coroutine and starts a new one. The loop
        // therefore ticks only while connected and stops as soon as running turns false.
        while (running) { now = System.currentTimeMillis(); delay(1000) }
    }

    fun startService() = context.startService(Intent(context, YaliVpnService::class.java))
    // The launcher is registered during composition. It starts the service only when the user
    // grants VPN consent; a refusal does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) startService()
    }
    fun toggle() {
        // The checks run in order. A session without access gets a toast, a busy service ignores
        // the tap, and a running service receives ACTION_STOP through the same service class.
        if (!session.canAccelerate) { toast(context, "请先登录或领取免费试用"); return }
        if (busy) return
        if (running) {
            context.startService(Intent(context, YaliVpnService::class.java).setAction(YaliVpnService.ACTION_STOP))
            return
        }
        // prepare returns an Intent only while VPN consent is still needed. A null result means
        // consent already exists, so the service starts at once.
        val ask = VpnService.prepare(context)
        if (ask != null) permission.launch(ask) else startService()
    }
    fun trial() {
        // Logged-out users are handed to onTrial. Logged-in users claim through the session, and
        // onChanged runs only on success so the parent can refresh.
        if (!session.loggedIn) { onTrial(); return }
        scope.launch {
            session.activateTrial()
                .onSuccess { toast(context, "免费试用已开通"); onChanged() }
                .onFailure { toast(context, it.message ?: "试用领取失败") }
        }
    }

    Column(Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState())) {
        // 账号行
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 46.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("加速器", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            if (session.loggedIn) {
                Text(session.email.orEmpty(), color = TextGrey, fontSize = 12.sp)
                TextButton(onLogout) { Text("退出", color = GreenDark) }
            } else {
                TextButton(onLogin) { Text("登录", color = GreenDark) }
                TextButton(onRegister) { Text("注册", color = GreenDark) }
            }
        }

        // 连接按钮与状态
        Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The whole circle is the tap target. Its fill follows running, and in the label busy
            // takes precedence over running.
            Box(
                Modifier.size(150.dp).clip(CircleShape).background(if (running) Green else Color.White)
                    .clickable { toggle() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when { busy -> "请稍候"; running -> "断开"; else -> "连接" },
                    color = if (running) Color.White else GreenDark, fontSize = 24.sp, fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(if (running) "已连接" else "未连接", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            error?.let { Text(it, color = Red, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
            if (!session.canAccelerate) {
                Text("登录或领取免费试用后即可加速", color = TextGrey, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        Row(Modifier.card(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The duration needs both running and a positive since, so a zero timestamp shows a
            // dash rather than the time elapsed since the epoch.
            Stat("时长", if (running && since > 0) fmtDuration(now - since) else "—")
            Stat("上传", if (running) fmtBytes(up) else "—")
            Stat("下载", if (running) fmtBytes(down) else "—")
            // The delay is shown whenever it is non-negative, even while disconnected. A negative
            // value is what hides it.
            Stat("延迟", if (delayMs >= 0) "$delayMs ms" else "—")
        }
        Spacer(Modifier.height(12.dp))

        // 试用、会员、发现
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The trial button disappears once the session hasTrial, and the other two buttons
            // then share the row.
            if (!session.hasTrial) Button(::trial, Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("免费试用") }
            Button(onPlans, Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenDark)) { Text("开通会员") }
            OutlinedButton(onDiscover, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("发现更多") }
        }
        Spacer(Modifier.height(12.dp))

        // 节点与模式：保存后下次连接生效
        Column(Modifier.card()) {
            Text("代理模式", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row {
                // Only global and rule are offered. The stored proxyMode is compared as a string,
                // so any other saved value leaves both chips unselected.
                FilterChip(mode == "global", { mode = "global"; session.proxyMode = "global" }, { Text("全局") })
                Spacer(Modifier.width(8.dp))
                FilterChip(mode == "rule", { mode = "rule"; session.proxyMode = "rule" }, { Text("智能") })
            }
            Spacer(Modifier.height(8.dp))
            Text("节点", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (nodes.isEmpty()) Text("暂无节点", color = TextGrey, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting a node saves its name, not an index. A saved node that is absent from
                // a fresh list simply shows no selected chip.
                nodes.forEach { n -> FilterChip(node == n, { node = n; session.selectedNode = n }, { Text(n) }) }
            }
            if (running) Text("切换将在下次连接时生效", color = TextGrey, fontSize = 11.sp)
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
        Text(label, color = TextGrey, fontSize = 11.sp)
    }
}
