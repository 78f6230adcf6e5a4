/*
 * Wraps a JSON-over-HTTP backend. It builds three OkHttp clients that share one IPv4-preferring
 * resolver and differ in timeouts and retry policy. `call` unwraps every `{ code, message, data }`
 * envelope into its data or a BackendException. Each public suspend function runs a matching
 * ...Request helper on Dispatchers.IO. The two Session-based functions add recovery on top: after
 * an auth-looking error they call refreshAccess once and retry, and currentSubscription then falls
 * back to the trial subscription URL.
 */
package com.renvarix.accelerator.data

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 后端客户端。
 * 所有响应信封 { code, message, data }，code == 0 为成功，data 即业务负载。
 */
object Backend {
    internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    // 网络重试拦截器：连接/读写失败时最多重试 2 次（共 3 次尝试），
    // 仍失败则抛出最后一次的异常。只针对 IOException（网络层）重试。
    private val retryInterceptor = okhttp3.Interceptor { chain ->
        val request = chain.request()
        var lastErr: IOException? = null
        // Runs exactly three attempts (0, 1, 2). An HTTP error status is a returned response, not
        // an exception, so it is never retried here, and a non-IOException escapes on the first
        // attempt.
        for (attempt in 0..2) {
            try {
                return@Interceptor chain.proceed(request)
            } catch (e: IOException) {
                lastErr = e
            }
        }
        // After three IOExceptions, the one from the third attempt is rethrown.
        throw lastErr ?: IOException("网络请求失败")
    }

    // IPv4 优先的 DNS 解析器：走系统 resolver，结果里有 IPv4 时只返回 IPv4，否则返回全部结果。
    val ipv4Dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // If the host cannot be resolved, Dns.SYSTEM throws UnknownHostException and no
            // filtering takes place.
            val all = Dns.SYSTEM.lookup(hostname)
            // 只挑 IPv4 返回
            val v4 = all.filterIsInstance<Inet4Address>()
            // For example, a result of [v6, v4a, v4b] returns [v4a, v4b], while a result of only
            // [v6] returns [v6] unchanged.
            return v4.ifEmpty { all }  // 兜底：没有 IPv4 时返回全部结果
        }
    }

    // 默认客户端：带重试拦截器。
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4Dns)        // IPv4 优先
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(retryInterceptor)
        .build()

    // 不带重试拦截器、连接失败也不重试的客户端。
    internal val noRetryClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4Dns)        // 同上 IPv4-first
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // 下载客户端：readTimeout 更宽松。
    internal val downloadClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4Dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 服务端地址：JVM 系统属性 yali.backend，未设时用默认值。 */
    var BASE: String = System.getProperty("yali.backend") ?: "https://api.example"

    /** 统一信封解包：成功返回 data，失败抛 BackendException。 */
    internal fun call(req: Request, httpClient: OkHttpClient = client): Any {
        // `use` closes the response even when a BackendException is thrown. The HTTP status only
        // appears in the empty-body message, so a non-2xx reply that carries an envelope is judged
        // solely by its code field.
        httpClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (body.isEmpty()) throw BackendException("空响应 HTTP ${resp.code}")
            // A body that is not valid JSON makes JSONObject throw JSONException, not
            // BackendException.
            val json = JSONObject(body)
            // A missing code becomes -1 and is therefore treated as a failure.
            val code = json.optInt("code", -1)
            if (code != 0) {
                // When message is absent, the text includes the code, for example 请求失败(code=-1).
                val message = json.optString("message", "请求失败(code=$code)")
                throw BackendException(message)
            }
            // A missing data key yields an empty JSONObject, so callers get an object back instead
            // of null.
            return json.opt("data") ?: JSONObject()
        }
    }

    // -------- 授权 --------

    /** 登录，返回 AuthTokens。 */
    suspend fun login(email: String, password: String): AuthTokens = withContext(Dispatchers.IO) {
        // withContext moves the helper onto the IO dispatcher, so a caller on the main thread does
        // not block while the request runs.
        loginRequest(email, password)
    }

    /** 刷新 access token，拿不到时返回 null。 */
    suspend fun refreshAccess(session: Session): String? = withContext(Dispatchers.IO) {
        // A null result is how currentSubscription and subscriptionInfo(Session) recognise a
        // failed refresh.
        refreshAccessRequest(session)
    }

    /** 错误信息是否表示登录/授权失效。 */
    internal fun isAuthError(e: BackendException): Boolean {
        // A BackendException with no message is treated as an empty string, so it never counts as
        // an auth error.
        val message = e.message ?: ""
        // This is a plain substring test. Any message containing one of these words, such as
        // "Invalid amount", counts as an auth error and triggers a refresh in the Session-based
        // functions.
        return message.contains("token", ignoreCase = true) ||
            message.contains("expired", ignoreCase = true) ||
            message.contains("invalid", ignoreCase = true) ||
            message.contains("登录") ||
            message.contains("授权") ||
            message.contains("认证")
    }

    // -------- 新用户注册辅助接口 --------

    /** 发注册验证码到邮箱。 */
    suspend fun sendRegisterCode(email: String): Unit = withContext(Dispatchers.IO) {
        sendRegisterCodeRequest(email)
    }

    /** 注册新账号。code 是邮件里的验证码；inviteCode 可选。
     *  失败抛 BackendException。
     */
    suspend fun register(
        email: String, password: String, code: String, inviteCode: String = "",
    ): Unit = withContext(Dispatchers.IO) {
        registerRequest(email, password, code, inviteCode)
    }

    // -------- 钱包 --------

    /** 钱包信息。 */
    suspend fun wallet(session: Session): Wallet? = withContext(Dispatchers.IO) {
        walletRequest(session)
    }

    /** 推广信息。 */
    suspend fun promo(session: Session): PromoInfo? = withContext(Dispatchers.IO) {
        promoRequest(session)
    }

    /** 提交提现申请。失败抛 BackendException。 */
    suspend fun submitWithdrawal(
        session: Session,
        amountFen: Long,
        method: String,
        account: String,
    ): Unit = withContext(Dispatchers.IO) {
        submitWithdrawalRequest(session, amountFen, method, account)
    }

    /** 用 access token 换取订阅 token。 */
    suspend fun subscriptionToken(accessToken: String): String = withContext(Dispatchers.IO) {
        subscriptionTokenRequest(accessToken)
    }

    /**
     * The token passed here is the value returned by subscriptionToken, as in currentSubscription.
     */
    suspend fun fetchSubscription(token: String): String = withContext(Dispatchers.IO) {
        fetchSubscriptionRequest(token)
    }

    /** 按设备 id 领取免费体验。 */
    suspend fun claimTrial(deviceId: String): TrialResult? = withContext(Dispatchers.IO) {
        claimTrialRequest(deviceId)
    }

    /** 已登录用户领取免费体验。 */
    suspend fun claimTrialForUser(session: Session, deviceId: String): TrialResult? =
        withContext(Dispatchers.IO) { claimTrialForUserRequest(deviceId, session) }

    /** 拉取 access token 对应的订阅信息。 */
    suspend fun subscriptionInfo(accessToken: String): SubInfo? = withContext(Dispatchers.IO) {
        // This String overload is the one wrapped by subscriptionInfo(Session) below.
        subscriptionInfoRequest(accessToken)
    }

    /**
     * 从当前 Session 里取一份订阅文本。
     *
     * 优先级：
     *   1) `accessToken` 非空 → subscriptionToken + fetchSubscription（鉴权错误时先刷新再重试）
     *   2) `trialSubUrl` 非空 → fetchSubscriptionByUrl
     *   3) 都没有 → 抛出 BackendException
     */
    suspend fun currentSubscription(session: Session): String {
        // 只有鉴权错误才刷新重试，其余错误直接抛出。
        val access = session.accessToken
        // An empty access token is handled like a missing one and goes straight to the trial
        // fallback.
        if (!access.isNullOrEmpty()) {
            try {
                val token = subscriptionToken(access)
                return fetchSubscription(token)
            } catch (e: BackendException) {
                // Only BackendException is caught. IOException and JSONException from the request
                // propagate to the caller untouched.
                if (!isAuthError(e)) throw e
                // access 失效 → 刷新
                val newAccess = refreshAccess(session)
                if (newAccess != null) {
                    // The retry with the refreshed token is not wrapped, so a second failure
                    // propagates instead of reaching the trial fallback.
                    val token = subscriptionToken(newAccess)
                    return fetchSubscription(token)
                }
                // refresh 也失败 → 落到下面的试用订阅兜底
            }
        }
        // 兜底：试用订阅地址。
        val sub = session.trialSubUrl
        // This line is reached when there is no access token, or when refreshAccess returned null.
        if (!sub.isNullOrEmpty()) return fetchSubscriptionByUrl(sub)
        // The message depends on whether an access token existed, which separates an expired login
        // from a user who never logged in.
        throw BackendException(
            if (!access.isNullOrEmpty()) "登录已过期，请重新登录"
            else "请先登录或领取免费试用"
        )
    }

    /**
     * 当前 Session 的订阅信息。
     * 未登录、非鉴权错误或其他异常时返回 null；鉴权错误时刷新 access 后再试一次。
     */
    suspend fun subscriptionInfo(session: Session): SubInfo? {
        // Only null is rejected here. An empty token is still sent to the backend.
        val access = session.accessToken ?: return null
        return try {
            subscriptionInfo(access)
        } catch (e: BackendException) {
            // A non-auth BackendException yields null without any refresh.
            if (!isAuthError(e)) return null
            // access 失效 → 试 refresh
            val newAccess = refreshAccess(session) ?: return null
            // The second attempt swallows every Throwable and returns null.
            try { subscriptionInfo(newAccess) } catch (e2: Throwable) { null }
        } catch (_: Exception) {
            // This clause comes after the BackendException one, so it only receives other
            // exceptions, such as IOException or JSONException, and maps them to null.
            null
        }
    }

    /** 按订阅地址拉订阅文本。 */
    suspend fun fetchSubscriptionByUrl(url: String): String = withContext(Dispatchers.IO) {
        // currentSubscription uses this function as its trial fallback when only trialSubUrl is
        // set.
        fetchSubscriptionByUrlRequest(url)
    }

    // -------- 订阅/换套 --------

    /** 拉套餐列表。 */
    suspend fun fetchPlans(): List<Plan> = withContext(Dispatchers.IO) { fetchPlansRequest() }

    /** 用指定 planId 创建订单，返回订单 id。 */
    suspend fun createOrder(session: Session, planId: Long): Long = withContext(Dispatchers.IO) {
        // The returned order id is the orderId that payOrder expects.
        createOrderRequest(planId, session)
    }

    /** 按指定支付渠道支付订单。 */
    suspend fun payOrder(session: Session, orderId: Long, channel: String): String = withContext(Dispatchers.IO) {
        payOrderRequest(session, orderId, channel)
    }

    /** 检查是否有新版本。 */
    suspend fun checkUpdate(): UpdateInfo? = withContext(Dispatchers.IO) { checkUpdateRequest() }

    /** 下载 APK 到指定路径，onProgress 回调下载进度。 */
    suspend fun downloadApk(url: String, dest: File, onProgress: (Int) -> Unit): Unit =
        withContext(Dispatchers.IO) { downloadApkRequest(url, dest, onProgress) }

    /** 广告列表。 */
    suspend fun fetchAds(): List<Ad> = withContext(Dispatchers.IO) { fetchAdsRequest() }
}
