/*
 * Drives sign-in and registration through the screens against mocked auth routes. Each test checks
 * both the exact JSON bodies sent and the tokens left in Session. Registration is followed by a
 * login with the same email and password, which is why the registration test also serves the login
 * route.
 */
package com.renvarix.accelerator

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    /**
     * The tokens acc-9 and ref-9 differ from signIn's acc-1 and ref-1, so the assertions show that
     * they came from this response.
     */
    private fun loginRoute() = ok("POST /api/v1/auth/login", """{"access_token":"acc-9","refresh_token":"ref-9"}""")

    private fun signInThroughTheScreen(password: String) {
        launch()
        click("登录")
        type("邮箱", "me@example.com")
        type("密码", password)
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun registerSendsCodeThenSignsInWithTheSameCredentials() {
        ok("POST /api/v1/auth/send-code", "{}")
        ok("POST /api/v1/auth/register", "{}")
        loginRoute()
        launch()
        click("注册")
        type("邮箱", "new@example.com")
        click("发送验证码")
        waitToast("验证码已发送")
        type("验证码", "123456")
        type("密码", "secret1")
        type("邀请码（选填）", "ABC123")
        // The optional invite code is filled in so that its key appears in the register body.
        compose.onNodeWithText("注册").performClick()
        waitFor("new@example.com")
        // Comparing exact JSON strings also pins the key order the app writes.
        assertEquals("""{"email":"new@example.com"}""", body("POST /api/v1/auth/send-code"))
        assertEquals("""{"email":"new@example.com","password":"secret1","code":"123456","invite_code":"ABC123"}""",
            body("POST /api/v1/auth/register"))
        // The automatic login reuses the email and password just typed, without the code.
        assertEquals("""{"email":"new@example.com","password":"secret1"}""", body("POST /api/v1/auth/login"))
        assertEquals("acc-9", session.accessToken)
        assertEquals("ref-9", session.refreshToken)
    }

    @Test
    fun signInStoresTokensAndSignOutClearsThem() {
        loginRoute()
        signInThroughTheScreen("secret1")
        waitFor("退出")
        compose.onNodeWithText("me@example.com").assertExists()
        assertEquals("acc-9", session.accessToken)
        assertEquals("me@example.com", session.email)
        click("退出")
        waitFor("注册")
        // Signing out clears the refresh token as well as the access token.
        assertFalse(session.loggedIn)
        assertEquals(null, session.refreshToken)
    }

    @Test
    fun refusedSignInShowsTheMessageAndKeepsWhatWasTyped() {
        fail("POST /api/v1/auth/login", "邮箱或密码错误")
        signInThroughTheScreen("wrong")
        waitToast("邮箱或密码错误")
        compose.onNodeWithText("账号登录").assertExists()
        // The email field still holds what was typed after the refusal.
        compose.onNode(hasText("me@example.com")).assertExists()
        // A refused login stores no token.
        assertTrue(session.accessToken == null)
    }
}
