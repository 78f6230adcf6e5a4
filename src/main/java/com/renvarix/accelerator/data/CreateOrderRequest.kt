/*
 * Creates an order for planId and returns the id the backend assigns. It follows the same pattern
 * as the user trial claim: the token comes from the session, createOrderRun does the POST through
 * noRetryClient, and an auth error triggers a single refresh and retry.
 */
package com.renvarix.accelerator.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 下单，返回订单 id；遇鉴权错误先刷新 access 再重试一次。 */
suspend fun Backend.createOrderRequest(planId: Long, session: Session): Long = withContext(Dispatchers.IO) {
    val body = JSONObject().put("plan_id", planId).toString()
    val token = session.accessToken ?: throw BackendException("请先登录")
    try {
        createOrderRun(body, token)
    } catch (e: BackendException) {
        if (!isAuthError(e)) throw e
        val newToken = refreshAccess(session) ?: throw e
        createOrderRun(body, newToken)
    }
}

private fun Backend.createOrderRun(body: String, token: String): Long {
    val req = Request.Builder()
        .url("$BASE/api/v1/orders")
        .header("Authorization", "Bearer $token")
        .post(body.toRequestBody(JSON))
        .build()
    val data = call(req, noRetryClient) as JSONObject
    // getLong throws when the response carries no id, so a missing id never turns into a silent 0.
    return data.getLong("id")
}
