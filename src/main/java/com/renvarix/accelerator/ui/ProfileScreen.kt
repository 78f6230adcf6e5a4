/*
 * Shows the account card with subscription usage, the trial expiry when there is one, and entries
 * for plans, invites and logout. Subscription info is fetched once on entry, and only for
 * logged-in sessions. The loading flag and info together choose between a loading text, a failure
 * text and the details.
 */
package com.renvarix.accelerator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import com.renvarix.accelerator.data.SubInfo

/**
 * These colours are private to this file. Each screen keeps its own copy.
 */
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)

/** 我的：账号、订阅用量与到期、试用到期，以及购买、邀请、退出入口。 */
@Composable
fun ProfileScreen(
    session: Session,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onLogout: () -> Unit,
    onPlans: () -> Unit,
    onInvite: () -> Unit,
) {
    var info by remember { mutableStateOf<SubInfo?>(null) }
    // loading starts as true only for logged-in sessions, so a logged-out user never sees the
    // loading text.
    var loading by remember { mutableStateOf(session.loggedIn) }
    LaunchedEffect(Unit) {
        // loading is cleared once subscriptionInfo returns, whatever it returned. A null info is
        // therefore shown as a load failure.
        if (session.loggedIn) { info = Backend.subscriptionInfo(session); loading = false }
    }

    Column(Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState())) {
        Text("我的", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 16.dp, top = 46.dp, bottom = 12.dp))
        Column(Modifier.card()) {
            if (session.loggedIn) {
                Text(session.email.orEmpty(), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Copying info into a local val lets the null check below smart-cast it for the
                // field reads.
                val i = info
                when {
                    loading -> Text("加载中…", color = TextGrey, fontSize = 13.sp)
                    i == null -> Text("加载失败", color = TextGrey, fontSize = 13.sp)
                    else -> {
                        Line("订阅状态", i.status)
                        Line("已用流量", fmtBytes(i.usedBytes))
                        // A limitBytes of 0 or less counts as unlimited: both total and remaining
                        // show the unlimited text, and remainingBytes is not used. Used traffic is
                        // always shown.
                        Line("总流量", if (i.limitBytes > 0) fmtBytes(i.limitBytes) else "不限")
                        Line("剩余流量", if (i.limitBytes > 0) fmtBytes(i.remainingBytes) else "不限")
                        // ifBlank covers both empty and whitespace-only expiry strings and shows a
                        // dash for either.
                        Line("到期时间", i.expiredAt.ifBlank { "—" })
                    }
                }
            } else {
                Text("登录后查看订阅与用量", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Row {
                    Button(onLogin, shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("登录") }
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(onRegister, shape = RoundedCornerShape(12.dp)) { Text("注册") }
                }
            }
        }
        // The trial card depends on hasTrial alone, so it can appear for logged-out sessions too,
        // with a dash when no expiry is stored.
        if (session.hasTrial) {
            Spacer(Modifier.height(12.dp))
            Column(Modifier.card()) { Line("免费试用到期", session.trialExpiredAt.orEmpty().ifBlank { "—" }) }
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.card()) {
            Entry("购买套餐", onPlans)
            Entry("邀请返佣", onInvite)
            // Logout is listed only when logged in. Plans and invites are always listed, and
            // access to them is left to their callbacks.
            if (session.loggedIn) Entry("退出登录", onLogout)
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * The label takes the spare width through weight, which pushes the value to the right edge.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = TextGrey, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * clickable comes before padding, so the tap area includes the vertical padding.
 */
@Composable
private fun Entry(label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 12.dp)) {
        Text(label, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("›", color = TextGrey, fontSize = 18.sp)
    }
}
