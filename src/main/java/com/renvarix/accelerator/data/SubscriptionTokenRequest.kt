package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONObject

/** Fetches the subscription token string. Throws when the token is absent. */
fun subscriptionTokenRequest(accessToken: String): String {
    // The cast throws if the response is not a JSONObject.
    val response = Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/subscription/token")
            .header("Authorization", "Bearer $accessToken").get().build(),
    ) as JSONObject
    // getString throws when token is missing.
    return response.getString("token")
}
