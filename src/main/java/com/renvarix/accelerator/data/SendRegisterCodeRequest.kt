package com.renvarix.accelerator.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends a registration verification code to the email. */
fun sendRegisterCodeRequest(email: String) {
    // The email is posted as given, without trimming, and the result is discarded.
    Backend.call(
        Request.Builder().url("${Backend.BASE}/api/v1/auth/send-code")
            .post(JSONObject().put("email", email).toString().toRequestBody(Backend.JSON)).build(),
    )
}
