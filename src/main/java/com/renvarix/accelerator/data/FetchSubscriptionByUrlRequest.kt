/*
 * Downloads raw subscription text from a full URL supplied by the caller. A non-2xx status or a
 * null body throws BackendException.
 */
package com.renvarix.accelerator.data

import okhttp3.Request

internal suspend fun fetchSubscriptionByUrlRequest(url: String): String {
    // Requests the caller's URL exactly as given, without adding client=app.
    val req = Request.Builder().url(url).get().build()
    Backend.client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendException("订阅拉取失败 HTTP ${resp.code}")
        return resp.body?.string() ?: throw BackendException("订阅为空")
    }
}
