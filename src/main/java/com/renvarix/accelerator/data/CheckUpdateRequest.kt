/*
 * Downloads the published version JSON with the plain client and maps it onto UpdateInfo. Absent
 * fields take the optX defaults (0, an empty string or false), so force stays off unless the
 * server sends it as true.
 */
package com.renvarix.accelerator.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 查服务端发布的最新版 JSON，字段：version_code、version_name、url、changelog、force。
 *  请求或解析失败返回 null。
 */
suspend fun Backend.checkUpdateRequest(): UpdateInfo? = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("$BASE/download/yali-version.json")
        .get()
        .build()
    try {
        val body = client.newCall(req).execute().use { it.body?.string() } ?: return@withContext null
        val o = JSONObject(body)
        UpdateInfo(
            versionCode = o.optInt("version_code"),
            versionName = o.optString("version_name"),
            url = o.optString("url"),
            changelog = o.optString("changelog"),
            force = o.optBoolean("force"),
        )
    } catch (e: Exception) {
        null
    }
}
