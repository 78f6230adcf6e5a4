/*
 * Runs the membership tab against mocked plan, promo and order routes. Buying creates an order
 * with the plan id, fetches that order's pay URL for the chosen channel and opens it with
 * ACTION_VIEW. Signed out, the same taps lead to sign-in instead.
 */
package com.renvarix.accelerator

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

/** 会员: plans, promo and the order that ends in the browser. */
class PurchaseTest : AppTest() {
    /**
     * 107374182400 bytes is 100 × 1073741824, which the screen shows as 100GB 流量.
     */
    private fun plans() = ok("GET /api/v1/plans", """[{"id":1,"name":"月度套餐","description":"适合日常使用","price":2500,
        "currency":"CNY","billing_period":"monthly","traffic_limit_bytes":107374182400,"device_limit":3}]""")

    @Test
    fun aPlanPaidThroughAlipayOpensThePayPage() {
        signIn()
        plans()
        // The promo ends an hour from now, so it is still running when the screen reads it.
        // bonus_monthly 3 appears as 限时 +3 天.
        ok("GET /api/v1/promo", """{"eligible":true,"ends_at_unix":${System.currentTimeMillis() / 1000 + 3600},
            "bonus_monthly":3,"bonus_quarterly":10,"bonus_yearly":30}""")
        ok("POST /api/v1/orders", """{"id":7}""")
        ok("GET /api/v1/orders/7/pay", """{"pay_url":"https://pay.test/7"}""")
        launch()
        click("会员")
        waitFor("限时 +3 天")
        compose.onNodeWithText("新人限时福利").assertExists()
        compose.onNodeWithText("100GB 流量").assertExists()
        click("立即购买")
        click("支付宝")
        val opened = startedActivity()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://pay.test/7", opened.dataString)
        assertEquals("""{"plan_id":1}""", body("POST /api/v1/orders"))
        // The pay request comes last, after the order POST, and carries the channel in its query.
        assertEquals("/api/v1/orders/7/pay?channel=alipay", requests.last().path)
        // The pay call is authorised with the signed-in token.
        assertEquals("Bearer acc-1", requests.last().getHeader("Authorization"))
    }

    @Test
    fun signedOutThePurchaseLeadsToSignIn() {
        plans()
        launch()
        click("会员")
        click("立即购买")
        click("微信支付")
        // The purchase is refused on screen with a toast, then sign-in opens.
        waitToast("请先登录后购买")
        waitFor("账号登录")
    }
}
