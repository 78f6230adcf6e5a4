/*
 * Reads the promo eligibility, end time and per-period bonuses for the session, with one refresh
 * and retry on an auth error. It reports failures as null instead of an exception, so callers can
 * simply hide the promo.
 */
package com.renvarix.accelerator.data

import okhttp3.Request
import org.json.JSONObject

internal suspend fun promoRequest(session: Session): PromoInfo? {
    // Without an access token there is no promo to show.
    val token = session.accessToken ?: return null
    fun fetch(access: String): PromoInfo {
        val req = Request.Builder().url("${Backend.BASE}/api/v1/promo")
            .header("Authorization", "Bearer $access").get().build()
        val o = Backend.call(req) as JSONObject
        // Absent fields become false or 0, so a sparse response reads as not eligible with no
        // bonuses.
        return PromoInfo(o.optBoolean("eligible"), o.optLong("ends_at_unix"),
            o.optInt("bonus_monthly"), o.optInt("bonus_quarterly"), o.optInt("bonus_yearly"))
    }
    // Every failure returns null instead of throwing, including an auth error whose refresh or
    // retry also fails.
    return try { fetch(token) } catch (e: BackendException) {
        if (!Backend.isAuthError(e)) return null
        val newToken = Backend.refreshAccess(session) ?: return null
        runCatching { fetch(newToken) }.getOrNull()
    } catch (e: Exception) { null }
}
