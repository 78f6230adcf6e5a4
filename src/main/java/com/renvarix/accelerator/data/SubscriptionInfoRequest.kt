/*
 * Reads subscription and quota state with a bearer-token GET and maps it to SubInfo.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONObject

/** Reads the subscription/quota info. Returns null unless the response carries a non-blank status. */
fun subscriptionInfoRequest(accessToken: String): SubInfo? {
    val response = Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/subscription")
            .header("Authorization", "Bearer $accessToken").get().build(),
    )
    // A response that is not a JSONObject, or has no non-blank status, yields null. Missing
    // numbers become 0 and a missing expired_at becomes an empty string, because optLong and
    // optString fall back to defaults.
    if (response is JSONObject && response.optString("status").isNotBlank()) {
        return SubInfo(
            status = response.optString("status"),
            usedBytes = response.optLong("used_bytes"),
            limitBytes = response.optLong("traffic_limit_bytes"),
            remainingBytes = response.optLong("remaining_bytes"),
            expiredAt = response.optString("expired_at"),
        )
    }
    return null
}
