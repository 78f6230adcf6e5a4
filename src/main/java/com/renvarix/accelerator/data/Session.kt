/*
 * Keeps login tokens, email, trial subscription, node choice, proxy mode, recent apps and a device
 * id in one private SharedPreferences file. Each property reads and writes its own key. The
 * derived flags reread the stored values on every access, so once activateTrial saves a non-empty
 * URL, canAccelerate turns true.
 */
package com.renvarix.accelerator.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 会话存储（access_token / refresh_token / 试用单 URL / 选中节点 / 代理模式） */
class Session(context: Context) {
    /**
     * Every write uses apply(), so later reads see the new value at once while the disk write
     * happens asynchronously.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("yali_session", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = sp.getString("access_token", null)
        set(v) = sp.edit().putString("access_token", v).apply()

    var refreshToken: String?
        get() = sp.getString("refresh_token", null)
        set(v) = sp.edit().putString("refresh_token", v).apply()

    var email: String?
        get() = sp.getString("email", null)
        set(v) = sp.edit().putString("email", v).apply()

    var trialSubUrl: String?
        get() = sp.getString("trial_sub_url", null)
        set(v) = sp.edit().putString("trial_sub_url", v).apply()

    var trialExpiredAt: String?
        get() = sp.getString("trial_expired_at", null)
        set(v) = sp.edit().putString("trial_expired_at", v).apply()

    var selectedNode: String?
        get() = sp.getString("selected_node", null)
        set(v) = sp.edit().putString("selected_node", v).apply()

    /** 代理模式，默认 global */
    var proxyMode: String
        get() = sp.getString("proxy_mode", "global") ?: "global"
        set(v) = sp.edit().putString("proxy_mode", v).apply()

    /** 最近选过的App，最多8个 */
    fun getRecentApps(): List<String> = (sp.getString("recent_apps", "") ?: "")
        .split("|").filter { it.isNotBlank() }
    fun pushRecentApp(title: String) {
        if (title.isBlank()) return
        // Moves the title to the front, drops its duplicate and keeps at most eight; pushing B
        // onto [A,B,C] yields [B,A,C].
        val l = (listOf(title) + getRecentApps().filter { it != title }).take(8)
        sp.edit().putString("recent_apps", l.joinToString("|")).apply()
    }

    /** 设备 id（首次生成后保存；卸载重装会变） */
    fun getDeviceId(): String {
        var id = sp.getString("device_id", null)
        // The id is created once and then reused, so device-based trial claims send the same id
        // until clear() wipes it.
        if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("device_id", id).apply() }
        return id
    }

    val loggedIn: Boolean get() = !accessToken.isNullOrEmpty()
    val hasTrial: Boolean get() = !trialSubUrl.isNullOrEmpty()
    val canAccelerate: Boolean get() = loggedIn || hasTrial

    /** 领取免费试用：已登录按账号领取，否则按设备领取；成功后保存试用订阅地址与到期时间。 */
    suspend fun activateTrial(): Result<TrialResult> = runCatching {
        // A null result from either claim becomes a failure inside runCatching, which leaves the
        // stored trial values unchanged.
        val r = (if (loggedIn) Backend.claimTrialForUser(this, getDeviceId()) else Backend.claimTrial(getDeviceId()))
            ?: throw BackendException("试用领取失败")
        trialSubUrl = r.singboxUrl
        trialExpiredAt = r.expiredAt
        r
    }

    fun logout() {
        // Removes only the account keys, so the trial URL, device id and settings remain and
        // canAccelerate can stay true.
        sp.edit().remove("access_token").remove("refresh_token").remove("email").apply()
    }

    fun clear() = sp.edit().clear().apply()
}
