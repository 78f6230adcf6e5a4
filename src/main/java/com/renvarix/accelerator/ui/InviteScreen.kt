/*
 * Shows the referral rebate screen: a login prompt when signed out, and otherwise a wallet card,
 * an invite code and link card with copy and share actions, and a static rules list. InviteScreen
 * holds three remembered states (wallet, loading, showWithdraw) that drive every branch. A
 * LaunchedEffect fills wallet through reload, and the UI renders from that one snapshot. The
 * withdraw button opens WithdrawDialog, whose callback calls Backend.submitWithdrawal and then
 * reloads the wallet. All money values stay as Long fen (hundredths of a yuan) until yuan formats
 * them for display.
 */
package com.renvarix.accelerator.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import com.renvarix.accelerator.data.Wallet
import kotlinx.coroutines.launch

// 邀请返佣：顶部绿色钱包卡（累计返利/已邀请/待到账/可提现+提现按钮）、我的专属邀请码卡
// （邀请码、邀请链接的复制与分享）、返佣规则、登录与未登录双态。
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)
private val CardBg = Color(0xFFF5F8F6)
private val Yellow = Color(0xFFFFCC00)

/**
 * Divides by 100.0 and keeps two decimals, so 12345 fen becomes "¥123.45" and 5 fen becomes
 * "¥0.05".
 */
private fun yuan(fen: Long) = "¥" + "%.2f".format(fen / 100.0)

@Composable
fun InviteScreen(session: Session, onLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Null means either not fetched yet or Backend.wallet returned null; the loading flag tells
    // these two cases apart.
    val wallet = remember { mutableStateOf<Wallet?>(null) }
    // Starts as true so the first logged-in frame shows the spinner rather than the failure text
    // before the fetch begins.
    val loading = remember { mutableStateOf(true) }
    // Is set to true only by the withdraw button, and only when the balance is positive; it is
    // cleared by dismissing the dialog or by a successful submit.
    val showWithdraw = remember { mutableStateOf(false) }

    val loggedIn = session.loggedIn
    // Keyed on loggedIn, so the fetch runs again each time the login state flips, and a fetch
    // still in flight is cancelled when the key changes.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            loading.value = true
            // reload clears loading only after Backend.wallet returns, so the spinner stays up for
            // the whole request.
            reload(session, wallet, loading)
        } else {
            // On logout the old wallet value is not cleared; the early return below is what hides
            // it.
            loading.value = false
        }
    }
    // Captures the LocalContext read above, so every toast on this screen, including those from
    // coroutine callbacks, uses the same context.
    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    // ---- 未登录 ----
    if (!loggedIn) {
        Column(
            Modifier.fillMaxSize().background(Bg),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("💰", fontSize = 44.sp)
            Spacer(Modifier.height(12.dp))
            Text("登录后查看邀请返佣", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onLogin,
                colors = ButtonDefaults.buttonColors(containerColor = Green),
                shape = RoundedCornerShape(12.dp),
            ) { Text("立即登录") }
        }
        // Returning here also skips the withdraw dialog block at the end, so a stale showWithdraw
        // cannot open the dialog while logged out.
        return
    }

    Column(
        Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(46.dp))
        Text("邀请返佣", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 16.dp))
        Text("邀请好友注册充值，赚取现金返利", color = TextGrey, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        Spacer(Modifier.height(12.dp))

        // Three exclusive states: spinner while loading, a failure message when loading finished
        // with a null wallet, and the full content otherwise.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Green)
            }
        } else {
            val w = wallet.value
            if (w == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("加载失败，下拉重试", color = TextGrey, fontSize = 13.sp)
                }
            } else {
                // ---- 1. 返佣钱包卡 ----
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(20.dp))
                        .background(Brush.horizontalGradient(listOf(Green, GreenDark))).padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text("可提现余额", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        // The large figure is the withdrawable balance; the row below shows the
                        // other wallet fields.
                        Text(yuan(w.available), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start,
                        ) {
                            StatCol("累计返利", yuan(w.totalRebate))
                            Spacer(Modifier.width(24.dp))
                            StatCol("已邀请", "${w.invitedCount} 人")
                            Spacer(Modifier.width(24.dp))
                            StatCol("待到账", yuan(w.pending))
                            // The weighted spacer takes up the leftover width, which pushes the
                            // withdraw button to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            Button(
                                onClick = {
                                    if (w.available <= 0) toast("暂无可提现余额") else showWithdraw.value = true
                                },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.White, contentColor = GreenDark),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            ) { Text("提现", fontSize = 13.sp) }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ---- 2. 我的专属邀请码 ----
                val inviteUrl = "https://invite.example/download/?code=${w.inviteCode}"
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp))
                        .background(Color.White).padding(18.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    Text("我的专属邀请码", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(CardBg)
                                .border(1.dp, color = Color(0x14000000), shape = RoundedCornerShape(12.dp))
                                .padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The dash placeholder affects only what is shown; the copy button
                            // next to it still copies the raw, possibly blank, code.
                            Text(w.inviteCode.ifBlank { "——" }, color = GreenDark, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.width(10.dp))
                        OutlinedButton({ clipboard.setText(AnnotatedString(w.inviteCode)); toast("邀请码已复制") },
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("复制", fontSize = 12.sp) }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("我的邀请链接", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(CardBg)
                                .border(1.dp, color = Color(0x14000000), shape = RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                        ) {
                            Text(inviteUrl, color = TextGrey, fontSize = 12.sp, maxLines = 2)
                        }
                        Spacer(Modifier.width(10.dp))
                        OutlinedButton({ clipboard.setText(AnnotatedString(inviteUrl)); toast("邀请链接已复制") },
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("复制", fontSize = 12.sp) }
                    }
                    Text("好友打开链接即可下载注册，邀请码已自动带上", color = TextGrey, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(14.dp))
                    // Puts the same text on the clipboard first, so it is still available when no
                    // share target can be launched.
                    Button(
                        onClick = {
                            clipboard.setText(AnnotatedString(
                                "🍐 鸭梨加速器 · 稳定好用的上网加速器\n" +
                                "我的邀请码：${w.inviteCode}\n" +
                                "点此下载注册（已自动带上邀请码）：\n$inviteUrl"
                            ))
                            try {
                                // A chooser wraps the plain-text ACTION_SEND; any Throwable from
                                // startActivity lands in the catch, which only shows a toast
                                // because the text was already copied.
                                context.startActivity(Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT,
                                            "🍐 鸭梨加速器 · 稳定好用的上网加速器\n" +
                                            "我的邀请码：${w.inviteCode}\n" +
                                            "点此下载注册（已自动带上邀请码）：\n$inviteUrl"),
                                    "分享邀请"))
                            } catch (_: Throwable) { toast("邀请文案已复制，去粘贴分享吧") }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green),
                    ) { Text("分享给好友", fontSize = 13.sp) }
                }

                Spacer(Modifier.height(16.dp))

                // ---- 3. 返佣规则 ----
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp))
                        .background(Color.White).padding(18.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    Text("返佣规则", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The rule texts are fixed strings and are not computed from wallet data.
                    RuleRow("1", "把邀请链接或邀请码分享给好友，好友注册时填写你的邀请码，即成为你的下线")
                    RuleRow("2", "好友每次充值套餐，你都能获得该笔订单金额 20% 的现金返利，实时到账")
                    RuleRow("3", "返利累计到可提现余额，满 10 元起可提现，支持支付宝 / USDT(TRC20)")
                    RuleRow("4", "多邀多得，上不封顶；好友续费你也持续拿返利")
                }

                Spacer(Modifier.height(28.dp))
            }
        }
    }

    // 提现弹窗
    if (showWithdraw.value) {
        // Falls back to 0 when the wallet is null; this value only feeds the "可提现" label inside
        // the dialog.
        val bal = wallet.value?.available ?: 0L
        // The submitted amount goes to Backend.submitWithdrawal as given. The dialog compares it against
        // neither the balance nor zero.
        WithdrawDialog(bal, onDismiss = { showWithdraw.value = false }) { fen, method, account ->
            scope.launch {
                runCatching { Backend.submitWithdrawal(session, fen, method, account) }
                    .onSuccess {
                        toast("提现申请已提交")
                        // The dialog closes only on success; after a failure it stays open with
                        // the entered values intact.
                        showWithdraw.value = false
                        // Unlike the LaunchedEffect path, loading is not set to true here, so the
                        // old card stays visible until the new wallet replaces it.
                        reload(session, wallet, loading)
                    }
                    .onFailure { toast(it.message ?: "提现失败") }
            }
        }
    }
}

/**
 * Shared by the initial load and the post-withdrawal refresh; it writes both states in order,
 * wallet first, so the UI never shows a cleared flag with stale data.
 */
private suspend fun reload(session: Session, wallet: MutableState<Wallet?>, loading: MutableState<Boolean>) {
    wallet.value = Backend.wallet(session)
    loading.value = false
}

@Composable
private fun StatCol(label: String, value: String) {
    Column(
        Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp)
    }
}

@Composable
private fun RuleRow(num: String, text: String) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // A corner radius of 9dp on an 18dp box makes a full circle behind the rule number.
        Box(Modifier.size(18.dp).clip(RoundedCornerShape(9.dp)).background(Green.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Text(num, color = GreenDark, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(8.dp))
        Text(text, color = TextGrey, fontSize = 12.sp)
    }
}

@Composable
private fun WithdrawDialog(available: Long, onDismiss: () -> Unit, onSubmit: (Long, String, String) -> Unit) {
    val amount = remember { mutableStateOf("") }
    // Holds one of two tokens, "alipay" or "usdt", set only by the two chips; it is passed to
    // onSubmit unchanged.
    val method = remember { mutableStateOf("alipay") }
    val account = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                // 元 → 分，四舍五入避免浮点误差少算一分
                val fen = Math.round((amount.value.toDoubleOrNull() ?: 0.0) * 100)
                // The account is trimmed before it is sent, but the amount text is parsed as
                // typed.
                onSubmit(fen, method.value, account.value.trim())
            }) { Text("提交申请") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("申请提现") },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("可提现 ${yuan(available)}", color = TextGrey, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // KeyboardType.Number only chooses the soft keyboard; the field still accepts any
                // text, which the parse above turns into 0 when it is not a number.
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("提现金额（元）") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each chip is selected when the method state equals its token; tapping it
                    // overwrites the state, so exactly one chip is always selected.
                    FilterChip(method.value == "alipay", { method.value = "alipay" }, { Text("支付宝") })
                    Spacer(Modifier.width(8.dp))
                    FilterChip(method.value == "usdt", { method.value = "usdt" }, { Text("USDT-TRC20") })
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(account.value, { account.value = it },
                    label = { Text(if (method.value == "usdt") "USDT(TRC20) 地址" else "支付宝账号") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
    )
}
