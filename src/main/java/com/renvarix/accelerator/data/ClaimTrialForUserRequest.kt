/*
 * Claims a trial for a logged-in user. The public function handles the token, and claimTrialRun
 * handles the POST and the parsing, so a retry rebuilds the request with only the token changed.
 * The same serialized body is sent both times. A failure on the retried call propagates as is.
 */
package com.renvarix.accelerator.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 已登录用户用 access token 领试用。
 *  遇鉴权错误先刷新 access 再重试一次；刷新拿不到新 token 时抛出原异常。
 */
suspend fun Backend.claimTrialForUserRequest(deviceId: String, session: Session): TrialResult =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_id", deviceId).toString()
        val token = session.accessToken ?: throw BackendException("请先登录")
        try {
            claimTrialRun(body, token)
        } catch (e: BackendException) {
            if (!isAuthError(e)) throw e
            // Only errors that isAuthError accepts lead to a refresh. If the refresh yields null,
            // the original auth error is rethrown rather than a new one.
            val newToken = refreshAccess(session) ?: throw e
            claimTrialRun(body, newToken)
        }
    }

private fun Backend.claimTrialRun(body: String, token: String): TrialResult {
    val req = Request.Builder()
        .url("$BASE/api/v1/trial/claim")
        .header("Authorization", "Bearer $token")
        .post(body.toRequestBody(JSON))
        .build()
    val data = call(req, noRetryClient) as JSONObject
    return TrialResult(
        singboxUrl = data.optString("singbox_url"),
        expiredAt = data.optString("expired_at"),
        isNew = data.optBoolean("is_new"),
    )
}
