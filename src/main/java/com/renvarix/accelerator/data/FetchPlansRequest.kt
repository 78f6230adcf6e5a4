/*
 * Fetches the plan catalogue without credentials and passes the fields of each array entry to Plan
 * by position. The argument order must therefore match Plan's constructor parameters.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONArray

internal suspend fun fetchPlansRequest(): List<Plan> {
    val req = Request.Builder().url("${Backend.BASE}/api/v1/plans").get().build()
    // Failures are not caught here, unlike in fetchAdsRequest. A backend error or a response that
    // is not an array propagates to the caller.
    val arr = Backend.call(req) as JSONArray
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Missing fields fall back to 0 or an empty string; only currency has its own default,
        // CNY.
        Plan(o.optLong("id"), o.optString("name"), o.optString("description"),
             o.optLong("price"), o.optString("currency", "CNY"), o.optString("billing_period"),
             o.optLong("traffic_limit_bytes"), o.optInt("device_limit"))
    }
}
