/*
 * Loads the wallet with a bearer-token GET and retries once with a refreshed token after an auth
 * error. A failed fetch returns null rather than throwing.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONObject

/** Fetches the wallet. Returns null when there is no session or the request fails. */
suspend fun walletRequest(session: Session): Wallet? {
    val access = session.accessToken ?: return null
    return try {
        fetchWallet(access)
    } catch (e: BackendException) {
        // Non-auth backend errors end in null without a retry. A null refresh also ends in null,
        // and runCatching swallows a failure of the retry.
        if (!Backend.isAuthError(e)) return null
        val fresh = Backend.refreshAccess(session) ?: return null
        runCatching { fetchWallet(fresh) }.getOrNull()
    } catch (e: Exception) {
        null
    }
}

private fun fetchWallet(access: String): Wallet {
    val response = Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/wallet")
            .header("Authorization", "Bearer $access").get().build(),
    ) as JSONObject
    // Absent numeric fields become 0, and an absent invite code becomes an empty string.
    return Wallet(
        balance = response.optLong("balance"),
        available = response.optLong("available"),
        pending = response.optLong("pending"),
        inviteCode = response.optString("invite_code"),
        invitedCount = response.optLong("invited_count"),
        totalRebate = response.optLong("total_rebate"),
    )
}
