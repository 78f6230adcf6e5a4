/*
 * Hosts the app's single activity and its Compose root. The activity builds one Session, shows any
 * crash report from the previous run in a dismissible dialog, and draws the app next to the update
 * gate. YaliApp uses its own remembered state to choose between an auth screen and a five-tab
 * scaffold. Screens get callbacks that set the auth mode, switch tabs or bump a version counter.
 * Bumping the version rebuilds everything inside key(version), so screens pick up session changes
 * after login, logout or trial activation.
 */
package com.renvarix.accelerator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.renvarix.accelerator.data.Session
import com.renvarix.accelerator.ui.AuthScreen
import com.renvarix.accelerator.ui.DiscoverScreen
import com.renvarix.accelerator.ui.HomeScreen
import com.renvarix.accelerator.ui.InviteScreen
import com.renvarix.accelerator.ui.PlansScreen
import com.renvarix.accelerator.ui.ProfileScreen
import com.renvarix.accelerator.ui.UpdateGate

import kotlinx.coroutines.launch

/**
 * Marks the selected navigation item, and at 12% alpha it also tints the selection indicator.
 */
val YaliGreen = Color(0xFF22C55E)
val NavGrey = Color(0xFF9AA5B1)
private val AppBg = Color(0xFFEFF8F0)

/** 底部导航的一项 */
data class Tab(val label: String, val icon: ImageVector)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One Session per activity creation, passed to every screen below.
        val session = Session(this)
        // Read (and deleted) once here, so the report shows on this start only.
        val crash = YaliApplication.readLastCrash(application)
        setContent {
            YaliApp(session)
            UpdateGate()
            // The dialog shows while this is non-null, and both dismiss paths set it to null.
            var report by remember { mutableStateOf(crash) }
            report?.let {
                AlertDialog(onDismissRequest = { report = null },
                    confirmButton = { TextButton({ report = null }) { Text("知道了") } },
                    title = { Text("上次运行崩溃") }, text = { Text(it) })
            }
        }
    }
}

@Composable
fun YaliApp(session: Session) {
    // Each increment throws away state remembered inside key(version). The auth, tab and
    // pendingTrial values are declared outside the key, so they survive the increment.
    var version by remember { mutableIntStateOf(0) }
    // A value of "login" or "register" shows AuthScreen in that mode, while null or any other
    // value shows the tabs.
    var auth by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    // Only the home screen's trial action sets this. It is cleared when auth is cancelled or when
    // the trial is started after registering.
    var pendingTrial by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    key(version) {
    if (auth == "login" || auth == "register") {
        AuthScreen(session, auth == "register", { auth = null; pendingTrial = false }, {
            // wasRegister must be read before auth is nulled. The version is bumped once for the
            // login or registration, and again only if activateTrial succeeds; a failure leaves
            // the screens as they are.
            val wasRegister = auth == "register"; auth = null; version++
            if (wasRegister && pendingTrial) { pendingTrial = false; scope.launch { session.activateTrial().onSuccess { version++ } } }
        })
    } else {
    val tabs = listOf(Tab("连接", Icons.Filled.Shield), Tab("发现", Icons.Filled.Explore),
        Tab("会员", Icons.Filled.Diamond), Tab("邀请", Icons.Filled.Groups), Tab("我的", Icons.Filled.Person))
    Scaffold(bottomBar = {
        NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
            tabs.forEachIndexed { i, t ->
                NavigationBarItem(selected = tab == i, onClick = { tab = i },
                    icon = { Icon(t.icon, null) }, label = { Text(t.label) },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = YaliGreen, selectedTextColor = YaliGreen,
                        indicatorColor = YaliGreen.copy(alpha = .12f), unselectedIconColor = NavGrey, unselectedTextColor = NavGrey))
            }
        }
    }, containerColor = AppBg) { p ->
        Box(Modifier.padding(bottom = p.calculateBottomPadding())) {
            // Tab indexes follow the order of the tabs list, so 1 is 发现, 2 is 会员 and 3 is 邀请.
            when (tab) {
                // The lambdas are positional. The logout lambda also bumps the version, {tab = 2}
                // opens the plans tab and {tab = 1} opens discover.
                0 -> HomeScreen(session, { auth = "login" }, { auth = "register" },
                    { session.logout(); version++ }, { version++ }, { tab = 2 }, { tab = 1 },
                    { pendingTrial = true; auth = "register" })   // 首页 -> 登录/注册
                1 -> DiscoverScreen(session)
                2 -> PlansScreen(session, onLogin = { auth = "login" })
                3 -> InviteScreen(session) { auth = "login" } // 邀请
                // Here {tab = 2} opens the plans tab and {tab = 3} opens invites.
                4 -> ProfileScreen(session, { auth = "login" }, { auth = "register" },
                    { session.logout(); version++ }, { tab = 2 }, { tab = 3 })
            }
        }
    }
    }
    } // key(version)
}
