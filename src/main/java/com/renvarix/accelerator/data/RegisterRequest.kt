/*
 * Builds a JSON registration body and posts it to the register endpoint through Backend.call,
 * discarding whatever that call returns.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Creates an account. inviteCode is dropped from the body when blank. */
fun registerRequest(email: String, password: String, code: String, inviteCode: String) {
    val json = JSONObject()
        .put("email", email)
        .put("password", password)
        .put("code", code)
    // A blank or whitespace-only invite code leaves the key out of the body entirely rather than
    // sending an empty value.
    if (inviteCode.isNotBlank()) json.put("invite_code", inviteCode)
    Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/auth/register")
            .post(json.toString().toRequestBody(Backend.JSON)).build(),
    )
}
