/*
 * Downloads raw subscription text for the token sub from BASE's /s/ path, always tagged
 * client=app. A non-2xx status or a null body throws BackendException.
 */
package com.renvarix.accelerator.data

import okhttp3.Request

internal suspend fun fetchSubscriptionRequest(sub: String): String {
    val req = Request.Builder().url("${Backend.BASE}/s/$sub?client=app").get().build()
    // use closes the response, so the body has to be read inside this block.
    Backend.client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendException("订阅拉取失败 HTTP ${resp.code}")
        return resp.body?.string() ?: throw BackendException("订阅为空")
    }
}
