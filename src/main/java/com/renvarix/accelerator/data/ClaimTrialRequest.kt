/*
 * Claims a trial anonymously. It POSTs device_id with no Authorization header, goes through the
 * default call path without naming a client, and builds a TrialResult.
 */
package com.renvarix.accelerator.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 匿名领试用：只带 device_id，不带 Bearer。 */
suspend fun Backend.claimTrialRequest(deviceId: String): TrialResult = withContext(Dispatchers.IO) {
    val body = JSONObject().put("device_id", deviceId).toString()
    val req = Request.Builder()
        .url("$BASE/api/v1/trial")
        .post(body.toRequestBody(JSON))
        .build()
    val data = call(req) as JSONObject
    // singbox_url is required here, because getString throws when it is absent. expired_at and
    // is_new fall back to an empty string and false.
    TrialResult(
        singboxUrl = data.getString("singbox_url"),
        expiredAt = data.optString("expired_at"),
        isNew = data.optBoolean("is_new"),
    )
}
