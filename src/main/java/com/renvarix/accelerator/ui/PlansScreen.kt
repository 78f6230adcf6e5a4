/*
 * Shows a scrollable list of purchasable plans and turns a tap into a paid order. PlansScreen
 * loads the plans and the session's promo once, keeps a one-second clock in state, and from it
 * decides whether the promo banner and each plan's bonus badge appear. PlanCard, PromoBanner and
 * InfoChip only render the values they are given. Tapping a card's button stores that plan, which
 * opens PayChannelDialog; picking a channel calls pay, which checks the token, blocks repeat taps
 * with the paying flag, creates an order, asks for a pay URL for it and hands that URL to an
 * ACTION_VIEW intent.
 */
package com.renvarix.accelerator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Plan
import com.renvarix.accelerator.data.PromoInfo
import com.renvarix.accelerator.data.Session
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette for this screen: Bg fills the page behind the cards, and CardBg backs the chips and the
 * payment option rows.
 */
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)
private val CardBg = Color(0xFFF5F8F6)

/** fen → "¥xx.xx"，整数格式化为 "¥89" */
private fun fmtPrice(fen: Long): String =
    if (fen % 100 == 0L) "¥${fen / 100}" else "¥%.2f".format(fen / 100.0)

/** 字节数 → "100GB 流量" / "不限流量" */
private fun fmtTraffic(bytes: Long): String {
    // A zero or negative limit means there is no cap, so the unlimited label is shown instead of a
    // size.
    if (bytes <= 0) return "不限流量"
    // Units are binary, so 1 GB here is 1024³ bytes. For 107374182400 bytes, gb is 100.0 and the
    // result is "100GB 流量". For 536870912 bytes, gb is 0.5, so it falls back to "512MB 流量". The
    // %.0f format rounds, so 1.5 GB shows as "2GB".
    val mb = bytes / 1024.0 / 1024.0
    val gb = mb / 1024.0
    return if (gb >= 1) "%.0fGB 流量".format(gb) else "%.0fMB 流量".format(mb)
}

/**
 * Matching ignores case, so "Monthly" gives "/月". An unknown period that is not blank is shown raw
 * after a slash, such as "/biweekly", and a blank period adds nothing.
 */
private fun fmtPeriod(p: String): String = when (p.lowercase()) {
    "day", "daily" -> "/天"
    "week", "weekly" -> "/周"
    "month", "monthly" -> "/月"
    "quarter", "quarterly" -> "/季"
    "year", "yearly", "annual" -> "/年"
    else -> if (p.isBlank()) "" else "/$p"
}

/**
 * 套餐购买页：拉取套餐 → 展示 → 点选套餐弹支付方式 →
 * 创建订单 → 发起支付 → 唤起返回的支付链接（在浏览器完成）。
 *
 * @param session      当前会话（下单、查询新人优惠用）
 * @param onBack       非 null 时显示返回按钮
 * @param onLogin      未登录时引导去登录
 */
@Composable
fun PlansScreen(
    session: Session,
    onBack: (() -> Unit)? = null,
    onLogin: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while an order is in flight; it disables every buy button and makes pay ignore further
    // calls.
    var paying by remember { mutableStateOf(false) }
    // A non-null value opens the channel dialog for that plan, and setting it back to null closes
    // the dialog.
    var selectedPlan by remember { mutableStateOf<Plan?>(null) }

    // 新人限时优惠信息
    var promo by remember { mutableStateOf<PromoInfo?>(null) }
    // Refreshed by the ticker below, so the countdown and promoActive are recomputed every second.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition. A fetch failure puts the exception message, or a fallback, in place of the
    // list. The promo lookup sits after the try, so it still runs when the plans fail to load.
    LaunchedEffect(Unit) {
        loading = true; error = null
        try {
            plans = Backend.fetchPlans()
            loading = false
        } catch (e: Throwable) {
            error = e.message ?: "套餐加载失败"
            loading = false
        }
        promo = Backend.promo(session)
    }

    // 1s tick：倒计时与优惠到期即时刷新
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when the screen leaves
        // composition; delay is where that cancellation takes effect.
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }

    // endsAtUnix is in seconds and is scaled to milliseconds. With no promo, endsMs is 0, so the
    // difference below is negative and the promo counts as inactive. The promo also turns off by
    // itself once the ticking clock passes the end time.
    val endsMs = (promo?.endsAtUnix ?: 0L) * 1000
    val promoActive = promo?.eligible == true && endsMs - nowMs > 0

    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    // The channel string is passed unchanged to Backend.payOrder; the dialog supplies "alipay" or
    // "wxpay".
    fun pay(plan: Plan, channel: String) {
        val token = session.accessToken.orEmpty()
        // The login check comes before the paying guard, so a tap with no token always leads to
        // login, even while another order is running.
        if (token.isEmpty()) {
            toast("请先登录后购买")
            onLogin()
            return
        }
        if (paying) return
        // The flag is set and the dialog is closed synchronously, before the coroutine starts, so
        // a second tap in the same frame is rejected by the guard above.
        paying = true
        selectedPlan = null
        scope.launch {
            try {
                // The two calls run in order: the pay URL is requested for the order id just
                // returned. An exception from either call skips the browser launch and shows its
                // own message instead.
                val orderId = Backend.createOrder(session, plan.id)
                val payUrl = Backend.payOrder(session, orderId, channel)
                // A failure to start the browser is caught here and reported with its own message,
                // so it does not reach the outer catch and its order-failure message.
                runCatching {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)))
                }.onFailure { toast("无法打开支付页面") }
                toast("请在浏览器完成支付，支付后返回即可")
            } catch (e: Exception) {
                toast(e.message ?: "下单失败")
            } finally {
                // Reset in finally, so the buttons are enabled again after success, failure or
                // cancellation.
                paying = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Bg)) {
        // 顶栏：返回 + 标题
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, top = 46.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without onBack, a 16dp spacer keeps the left inset, and the two weighted spacers
            // centre the title between the two sides.
            if (onBack != null) {
                Text(
                    "‹ 返回",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onBack() }.padding(8.dp),
                )
            } else Spacer(Modifier.width(16.dp))
            Spacer(Modifier.weight(1f))
            Text(
                "购买套餐", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Black
            )
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(48.dp)) // 平衡左侧返回
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
        ) {
            Spacer(Modifier.height(4.dp))

            // The banner depends only on promoActive, so it can show above the spinner or the
            // error text as well as above the list.
            if (promoActive) {
                PromoBanner(remainingMs = endsMs - nowMs)
                Spacer(Modifier.height(12.dp))
            }

            when {
                // Branch order matters: loading wins over error, and the empty message shows only
                // after a load that succeeded but returned no plans.
                loading -> Box(
                    Modifier.fillMaxWidth().padding(60.dp), contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Green) }

                error != null -> Box(
                    Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center
                ) {
                    Text(error!!, color = TextGrey, fontSize = 13.sp)
                }

                plans.isEmpty() -> Box(
                    Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center
                ) {
                    Text("暂无可购买套餐", color = TextGrey, fontSize = 13.sp)
                }

                else -> plans.forEach { plan ->
                    val bonus = if (promoActive) promo?.bonusFor(plan.billingPeriod) ?: 0 else 0
                    // The bonus is 0 when the promo is inactive or absent. Only a positive bonus adds
                    // the badge and green border.
                    PlanCard(
                        plan = plan,
                        paying = paying,
                        promoBonusDays = bonus,
                        onSelect = { selectedPlan = plan },
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }

    // 支付方式选择弹窗
    selectedPlan?.let { plan ->
        PayChannelDialog(
            plan = plan,
            onDismiss = { selectedPlan = null },
            onAlipay = { pay(plan, "alipay") },
            onWxpay = { pay(plan, "wxpay") },
        )
    }
}

/**
 * Renders one plan. A positive bonus gives a 1.5dp green border and the "限时 +N 天" badge; otherwise
 * the card has a faint 1dp outline.
 */
@Composable
private fun PlanCard(plan: Plan, paying: Boolean, promoBonusDays: Int, onSelect: () -> Unit) {
    val hasBonus = promoBonusDays > 0
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White)
            .border(if (hasBonus) 1.5.dp else 1.dp,
                if (hasBonus) Green else Color(0x1410233A),
                shape)
            .padding(18.dp)
    ) {
        // 名称 + 优惠徽标
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
            if (hasBonus) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFFF5A3C))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                ) {
                    Text(
                        "限时 +$promoBonusDays 天",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        if (plan.description.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(plan.description, color = TextGrey, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))

        // 流量 + 设备能力条
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The traffic chip is always shown, with the unlimited label for a zero limit; the
            // device chip appears only when the limit is positive.
            InfoChip("📊", fmtTraffic(plan.trafficLimitBytes))
            Spacer(Modifier.width(8.dp))
            if (plan.deviceLimit > 0) InfoChip("📱", "${plan.deviceLimit} 台设备")
        }
        Spacer(Modifier.height(14.dp))

        // 价格 + 购买按钮
        Row(verticalAlignment = Alignment.Bottom) {
            // The price is in fen: 8900 renders as "¥89" and 8950 as "¥89.50", because only
            // whole-yuan amounts drop the decimals.
            Text(
                fmtPrice(plan.price),
                color = GreenDark,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                fmtPeriod(plan.billingPeriod),
                color = TextGrey,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
            )
            Spacer(Modifier.weight(1f))
            // Disabled while any order is in flight, so no second dialog can open during a
            // payment.
            Button(
                onClick = onSelect,
                enabled = !paying,
                colors = ButtonDefaults.buttonColors(containerColor = Green),
                shape = RoundedCornerShape(12.dp),
            ) { Text("立即购买", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Shows the remaining time as hours, minutes and seconds, and negative input clamps to zero. For
 * 3725400 ms, total is 3725 s, giving "01:02:05". Hours are not wrapped at 24, so 100 hours shows
 * as "100:00:00".
 */
@Composable
private fun PromoBanner(remainingMs: Long) {
    // 橙→红渐变的新人限时福利横幅
    val total = (remainingMs / 1000).coerceAtLeast(0)
    val countdown = "%02d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFFFF7A3C), Color(0xFFFF5A3C))))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🎁", fontSize = 22.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "新人限时福利", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black
            )
            Text(
                "现在购买全价加赠天数 · 错过不再有",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("剩余", color = Color.White.copy(alpha = 0.9f), fontSize = 10.sp)
            Text(
                countdown,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * A small pill holding an emoji icon and a label, used for the traffic and device figures on each
 * card.
 */
@Composable
private fun InfoChip(icon: String, text: String) {
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(CardBg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        Text(text, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Offers the two payment channels for the chosen plan. confirmButton is empty because choosing a
 * row is the confirming action. Back, a tap outside and 取消 all call onDismiss, which clears the
 * selected plan.
 */
@Composable
private fun PayChannelDialog(
    plan: Plan,
    onDismiss: () -> Unit,
    onAlipay: () -> Unit,
    onWxpay: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择支付方式", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "${plan.name} · ${fmtPrice(plan.price)}", color = TextGrey, fontSize = 13.sp
                )
                Spacer(Modifier.height(16.dp))
                PayOption(icon = "🟦", label = "支付宝", onClick = onAlipay)
                Spacer(Modifier.height(10.dp))
                PayOption(icon = "🟩", label = "微信支付", onClick = onWxpay)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The whole row is clickable; the trailing chevron only decorates it and has no handler of its
 * own.
 */
@Composable
private fun PayOption(icon: String, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardBg)
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 18.sp)
        Spacer(Modifier.width(12.dp))
        Text(label, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Text("›", color = TextGrey, fontSize = 18.sp)
    }
}
