/*
 * Calls Backend.currentSubscription directly, without any screen, to pin its token handling. A
 * "token expired" refusal leads to one refresh and a retry with the new access token. A refused
 * refresh clears both tokens and falls back to the stored trial URL. Any other refusal is thrown
 * as BackendException after a single request.
 */
package com.renvarix.accelerator

import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.BackendException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Expired tokens are refreshed once; other refusals reach the caller. */
class BackendTest : AppTest() {
    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        signIn()
        // Keyed to Bearer acc-1, so only the first attempt is refused. The retry with acc-2
        // matches the route below.
        fail("GET /api/v1/subscription/token Bearer acc-1", "token expired")
        ok("POST /api/v1/auth/refresh", """{"access_token":"acc-2"}""")
        ok("GET /api/v1/subscription/token Bearer acc-2", """{"token":"t2"}""")
        // The token t2 from the previous response names the subscription path /s/t2.
        plain("GET /s/t2", "CONFIG")
        assertEquals("CONFIG", runBlocking { Backend.currentSubscription(session) })
        assertEquals("""{"refresh_token":"ref-1"}""", body("POST /api/v1/auth/refresh"))
        assertEquals("acc-2", session.accessToken)
        // The refresh answer has no refresh_token, and the stored one is kept.
        assertEquals("ref-1", session.refreshToken)
        // The subscription is fetched with the query client=app.
        assertEquals("/s/t2?client=app", requests.last().path)
    }

    @Test
    fun aRefusedRefreshSignsOutAndFallsBackToTheTrial() {
        signIn()
        session.trialSubUrl = server.url("/s/trial").toString()
        // No Bearer suffix, so this refuses whatever token is sent.
        fail("GET /api/v1/subscription/token", "token expired")
        fail("POST /api/v1/auth/refresh", "refresh token invalid")
        plain("GET /s/trial", "TRIAL")
        assertEquals("TRIAL", runBlocking { Backend.currentSubscription(session) })
        assertNull(session.accessToken)
        assertNull(session.refreshToken)
    }

    @Test
    fun otherRefusalsReachTheCallerWithoutARefresh() {
        signIn()
        fail("GET /api/v1/subscription/token", "服务器维护中")
        val e = assertThrows(BackendException::class.java) { runBlocking { Backend.currentSubscription(session) } }
        assertEquals("服务器维护中", e.message)
        // Exactly one request was made: no refresh call and no retry followed.
        assertEquals(listOf("/api/v1/subscription/token"), requests.map { it.path })
    }

    @Test
    fun withNeitherAccountNorTrialThereIsNothingToFetch() {
        // With neither tokens nor a trial URL set, the error text comes from Backend itself.
        val e = assertThrows(BackendException::class.java) { runBlocking { Backend.currentSubscription(session) } }
        assertEquals("请先登录或领取免费试用", e.message)
    }
}
