/*
 * Posts the email and password as JSON to the login endpoint and returns both tokens. Errors from
 * Backend.call are not caught and reach the caller.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Logs in and returns the access token and refresh token from the response. */
internal suspend fun loginRequest(email: String, password: String): AuthTokens {
    // Both values are placed into the body exactly as passed. Nothing is trimmed here, so callers
    // trim the email themselves.
    val body = JSONObject().put("email", email).put("password", password)
        .toString().toRequestBody(Backend.JSON)
    val req = Request.Builder().url("${Backend.BASE}/api/v1/auth/login").post(body).build()
    val o = Backend.call(req) as JSONObject
    // A missing access_token throws, while a missing refresh_token yields an empty string rather
    // than null.
    return AuthTokens(o.getString("access_token"), o.optString("refresh_token"))
}
