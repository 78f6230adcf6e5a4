/*
 * Tests the invite tab against a mocked wallet. Signed out, the tab leads to sign-in. Signed in,
 * it shows the invite code, copies it to the clipboard, opens a share chooser and submits
 * withdrawals. wallet serves the balance and withdraw fills and submits the withdrawal dialog.
 */
package com.renvarix.accelerator

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** 邀请: the wallet, copy and share, and withdrawals. */
class InviteTest : AppTest() {
    /**
     * The withdrawal below sends 12.34 yuan as 1234, so amounts travel as hundredths of a yuan;
     * 5000 is 50 yuan. balance and available are set equal.
     */
    private fun wallet(available: Long) = ok("GET /api/v1/wallet", """{"balance":$available,"available":$available,
        "pending":0,"invite_code":"AB12","invited_count":2,"total_rebate":5000}""")

    private fun withdraw(amount: String) {
        click("提现")
        type("提现金额（元）", amount)
        // Spaces around the account are trimmed before sending, as the body check shows.
        type("支付宝账号", " me@alipay ")
        click("提交申请")
    }

    @Test
    fun signedOutOffersSignIn() {
        launch()
        click("邀请")
        click("立即登录")
        waitFor("账号登录")
    }

    @Test
    fun walletCopiesSharesAndWithdrawsThenReloads() {
        signIn()
        wallet(5000)
        ok("POST /api/v1/withdrawals", "{}")
        launch()
        click("邀请")
        waitFor("2 人")
        // onFirst, since more than one 复制 can be on screen. The first one copies the invite code.
        compose.onAllNodesWithText("复制").onFirst().performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("AB12", clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("分享给好友")
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, startedActivity().action)
        withdraw("12.34")
        waitToast("提现申请已提交")
        assertEquals("""{"amount":1234,"method":"alipay","account":"me@alipay"}""", body("POST /api/v1/withdrawals"))
        // A second wallet request shows that the tab reloads after a successful withdrawal.
        compose.waitUntil(5000) { requests.count { it.path == "/api/v1/wallet" } == 2 }
    }

    @Test
    fun aRefusedWithdrawalShowsTheBackendsMessage() {
        signIn()
        wallet(5000)
        fail("POST /api/v1/withdrawals", "提现金额超过可提现余额")
        launch()
        click("邀请")
        // 99 yuan is more than the 50 available; here the refusal comes from the backend route.
        withdraw("99")
        waitToast("提现金额超过可提现余额")
        // 申请提现 is still shown after the refusal.
        waitFor("申请提现")
    }

    @Test
    fun withNoBalanceThereIsNothingToWithdraw() {
        signIn()
        wallet(0)
        launch()
        click("邀请")
        click("提现")
        // With available at 0, tapping 提现 only gives this toast.
        waitToast("暂无可提现余额")
    }
}
