/*
 * Loads the ad list without credentials and maps each JSON object to an Ad. Any exception gives an
 * empty list, whether it is a network error, a response that is not an array or a malformed item.
 * One bad entry therefore drops the whole list.
 */
package com.renvarix.accelerator.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/** 拉取开屏图：GET /api/v1/ads（不带登录凭证）。
 *  失败 / 为空都返回空列表。
 */
suspend fun Backend.fetchAdsRequest(): List<Ad> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url("$BASE/api/v1/ads").get().build()
        val arr = call(req) as JSONArray
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    Ad(
                        title = o.optString("title"),
                        imageUrl = o.optString("image_url"),
                        linkUrl = o.optString("link_url"),
                    )
                )
            }
        }
    } catch (e: Exception) {
        emptyList() // 拉不到就当没有
    }
}
