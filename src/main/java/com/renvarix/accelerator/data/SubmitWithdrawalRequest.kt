/*
 * Posts a withdrawal of amount, method and account with the session's access token, and after an
 * auth error posts it once more with a refreshed token.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Submits a withdrawal request, retrying once with a refreshed token on an auth error. */
suspend fun submitWithdrawalRequest(session: Session, amountFen: Long, method: String, account: String) {
    // Without an access token nothing is sent, and the caller gets a BackendException.
    val access = session.accessToken ?: throw BackendException("请先登录")
    // The body is serialized once, so the retry sends the same text.
    val json = JSONObject().put("amount", amountFen).put("method", method).put("account", account).toString()
    try {
        postWithdrawal(json, access)
    } catch (e: BackendException) {
        // Only auth errors get a retry. A null refresh rethrows the original error, and a failure
        // of the second post propagates.
        if (!Backend.isAuthError(e)) throw e
        val fresh = Backend.refreshAccess(session) ?: throw e
        postWithdrawal(json, fresh)
    }
}

private fun postWithdrawal(json: String, access: String) {
    Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/withdrawals")
            .header("Authorization", "Bearer $access")
            .post(json.toRequestBody(Backend.JSON)).build(),
    )
}
