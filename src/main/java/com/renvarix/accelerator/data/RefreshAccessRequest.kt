/*
 * Trades the stored refresh token for a new access token and writes the outcome back into the
 * session as a side effect. Callers only need the returned value for an immediate retry.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Exchange the refresh token for a fresh access token. Stores the new access token,
 * and the new refresh token if one is returned. Returns the new access token, or null
 * if there is no refresh token or the refresh fails (a backend rejection clears the
 * session's tokens).
 */
internal suspend fun refreshAccessRequest(session: Session): String? {
    val rt = session.refreshToken
    // Null and empty refresh tokens both skip the network call. An empty one can come from
    // loginRequest when the login response lacked refresh_token.
    if (rt.isNullOrEmpty()) return null
    return try {
        val body = JSONObject().put("refresh_token", rt).toString().toRequestBody(Backend.JSON)
        val req = Request.Builder().url("${Backend.BASE}/api/v1/auth/refresh").post(body).build()
        val o = Backend.call(req) as JSONObject
        val access = o.getString("access_token")
        session.accessToken = access
        // Keep the current refresh token unless the response carries a non-empty replacement.
        o.optString("refresh_token").takeIf { it.isNotEmpty() }?.let { session.refreshToken = it }
        access
    } catch (e: BackendException) {
        // refresh rejected by the backend -> drop the stored tokens
        session.accessToken = null
        session.refreshToken = null
        null
    } catch (e: Exception) {
        // Any other exception, such as an I/O failure or a JSONException from a missing
        // access_token, leaves both stored tokens as they were.
        null
    }
}
