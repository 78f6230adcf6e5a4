/*
 * Asks the backend for the payment URL of an existing order on a given channel. The nested call
 * function builds the GET for any access token, so the refresh path can reuse it unchanged with
 * the new token.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONObject

internal suspend fun payOrderRequest(session: Session, orderId: Long, channel: String): String {
    val token = session.accessToken ?: throw BackendException("请先登录")
    fun call(access: String): String {
        val req = Request.Builder()
            .url("${Backend.BASE}/api/v1/orders/$orderId/pay?channel=$channel")
            .header("Authorization", "Bearer $access").get().build()
        val o = Backend.call(req, Backend.noRetryClient) as JSONObject
        // A response without pay_url throws JSONException. That is not a BackendException, so it
        // bypasses the refresh path and reaches the caller.
        return o.getString("pay_url")
    }
    // On an auth error, refresh once and retry. Any other error, or a failed refresh, rethrows the
    // original exception.
    return try { call(token) } catch (e: BackendException) {
        if (!Backend.isAuthError(e)) throw e
        val newToken = Backend.refreshAccess(session) ?: throw e
        call(newToken)
    }
}
