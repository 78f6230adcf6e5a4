/*
 * Covers the free trial. From the trial entry, registration ends with a login and then a claim
 * sent with the new token and the device id. A refused claim stores nothing. Signed out,
 * Session.activateTrial posts only the device id to a separate route. The claim response's
 * singbox_url and expired_at end up in Session as trialSubUrl and trialExpiredAt.
 */
package com.renvarix.accelerator

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrialTest : AppTest() {
    private val claimed = """{"singbox_url":"http://sub.test/s/tr","expired_at":"2026-12-16 10:00:00","is_new":true}"""

    @Test
    fun registrationBegunFromTheTrialEntryEndsWithTheTrial() {
        ok("POST /api/v1/auth/send-code", "{}")
        ok("POST /api/v1/auth/register", "{}")
        ok("POST /api/v1/auth/login", """{"access_token":"acc-9","refresh_token":"ref-9"}""")
        // Signed-in claims use /trial/claim; the signed-out test below uses /trial.
        ok("POST /api/v1/trial/claim", claimed)
        launch()
        click("免费试用")
        type("邮箱", "new@example.com")
        type("验证码", "123456")
        type("密码", "secret1")
        compose.onNodeWithText("注册").performClick()
        // hasTrial becomes true once the claim response is stored.
        compose.waitUntil(5000) { session.hasTrial }
        val claim = requests.last { it.path == "/api/v1/trial/claim" }
        assertEquals("Bearer acc-9", claim.getHeader("Authorization"))
        // The claim sends Session's own device id.
        assertEquals(session.getDeviceId(), JSONObject(claim.body.readUtf8()).getString("device_id"))
        assertEquals("http://sub.test/s/tr", session.trialSubUrl)
        assertEquals("2026-12-16 10:00:00", session.trialExpiredAt)
        // The 免费试用 entry disappears once a trial is held.
        compose.waitUntil(5000) { compose.onAllNodesWithText("免费试用").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun refusedClaimShowsItsMessageAndStoresNothing() {
        signIn()
        // Already signed in, so tapping the entry claims at once instead of opening registration.
        fail("POST /api/v1/trial/claim", "该账号或设备已领取过免费试用")
        launch()
        click("免费试用")
        waitToast("该账号或设备已领取过免费试用")
        assertNull(session.trialSubUrl)
        assertNull(session.trialExpiredAt)
    }

    @Test
    fun signedOutClaimGoesByDeviceWithoutCredentials() {
        ok("POST /api/v1/trial", claimed)
        val result = runBlocking { session.activateTrial() }
        assertTrue(result.isSuccess)
        // single() also shows that the claim was the only request made.
        val claim = requests.single()
        // Signed out, no Authorization header is sent at all.
        assertNull(claim.getHeader("Authorization"))
        assertEquals("""{"device_id":"${session.getDeviceId()}"}""", claim.body.readUtf8())
        assertTrue(session.hasTrial)
    }
}
