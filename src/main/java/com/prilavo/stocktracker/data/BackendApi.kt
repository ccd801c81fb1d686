/*
 * Wraps every HTTP call the app makes to its backend in one singleton. Each public method builds a
 * request on a shared OkHttp client and runs it synchronously on the calling thread. It then maps
 * the JSON reply into small data classes or model types. Market data, captcha, login, register,
 * refresh and password-reset calls use the client directly. Account, trade, watchlist, alert, tax,
 * fundamentals, membership and payment calls go through authExec. authExec attaches the bearer
 * token from AuthManager, retries once after a 401, and rejects any reply whose session version
 * changed during the call. Callers can pin that version with withSession around a block of calls.
 */
package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.model.StockQuote
import com.prilavo.stocktracker.model.Trade
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject

/**
 * BackendApi — all communication with the backend REST API.
 */
object BackendApi {

    /**
     * Every path below is joined to this prefix by plain string concatenation, so each path starts
     * with a slash.
     */
    val BASE_URL = ApiConfig.BACKEND_URL
    /**
     * Content type for every request body built here; the bodies are JSONObject.toString() output.
     */
    private val JSON   = "application/json".toMediaType()

    // Set by callers (via withSession) to capture the session version before a slow
    // network call starts, so the response is discarded if the session has since changed.
    private val requiredSession = ThreadLocal<Long?>()
    /**
     * The earlier pin is restored in finally, so nested withSession blocks unwind to the outer
     * version. When there was no earlier pin, the value is removed, so no pin lingers on a reused
     * thread. Example: withSession(7) { fetchTrades() } throws UNAUTHORIZED if
     * AuthManager.sessionVersion is 8 when the request starts or when its reply arrives.
     */
    fun <T> withSession(version: Long, block: () -> T): T {
        val prev = requiredSession.get()
        requiredSession.set(version)
        try { return block() } finally {
            if (prev == null) requiredSession.remove() else requiredSession.set(prev)
        }
    }

    /**
     * One client is shared by all calls. A request that cannot connect within 15 s, or that waits
     * more than 20 s for data while reading, fails with an IOException thrown from execute().
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    // ── Internal request builder ──────────────────────────────────────────────
    private fun buildGet(path: String, token: String?) =
        Request.Builder()
            .url("$BASE_URL$path")
            .run { if (token != null) addHeader("Authorization", "Bearer $token") else this }
            .get().build()

    /**
     * token defaults to null so the unauthenticated login, register and refresh calls can share
     * this builder; with null no Authorization header is added.
     */
    private fun buildPost(path: String, json: JSONObject, token: String? = null) =
        Request.Builder()
            .url("$BASE_URL$path")
            .run { if (token != null) addHeader("Authorization", "Bearer $token") else this }
            .post(json.toString().toRequestBody(JSON)).build()

    /**
     * Same shape as buildPost but with PUT; callers always pass the token handed in by authExec.
     */
    private fun buildPut(path: String, json: JSONObject, token: String?) =
        Request.Builder()
            .url("$BASE_URL$path")
            .run { if (token != null) addHeader("Authorization", "Bearer $token") else this }
            .put(json.toString().toRequestBody(JSON)).build()

    /**
     * DELETE without a body; the resource id or ticker travels in the path.
     */
    private fun buildDelete(path: String, token: String?) =
        Request.Builder()
            .url("$BASE_URL$path")
            .run { if (token != null) addHeader("Authorization", "Bearer $token") else this }
            .delete().build()

    // ── Authenticated-call helper ─────────────────────────────────────────────
    // Reads token + session version atomically; if expired, refreshes and retries once.
    private fun authExec(buildReq: (String?) -> Request): String {
        // A version pinned by withSession takes precedence over the current one. Both values are
        // read in one block synchronized on AuthManager, so the version and the token are taken
        // together rather than at two separate moments.
        val (v, token) = synchronized(AuthManager) {
            (requiredSession.get() ?: AuthManager.sessionVersion) to AuthManager.accessToken
        }
        // Fails before any network traffic if the user is logged out or the pinned version is no
        // longer current. check throws IllegalStateException here, not a plain Exception.
        checkSession(v)
        // Blocks until the response headers arrive; IOExceptions such as timeouts propagate to the
        // caller unchanged.
        val resp = client.newCall(buildReq(token)).execute()
        // Any status other than 401, success or not, ends on this first attempt without a refresh.
        if (resp.code != 401) {
            // The body is read fully before close so it can be returned or placed in the error
            // message; a missing body becomes an empty string.
            val body = resp.body?.string() ?: ""; resp.close()
            // Checked again after the network wait, so a reply that arrives after the session
            // ended or switched is thrown away instead of returned.
            checkSession(v)
            // The error carries status and raw body; for example, a 404 whose body is
            // {"detail":"x"} becomes Exception("HTTP 404: {"detail":"x"}").
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}: $body")
            return body
        }
        // The 401 body is discarded. The session is re-verified before refreshing, so a call from
        // an ended session does not reach refreshIfNeeded.
        resp.close(); checkSession(v)
        // refreshIfNeeded receives the token that was rejected and the session version. A false
        // result ends the call as UNAUTHORIZED without a retry.
        if (!AuthManager.refreshIfNeeded(token, v)) throw Exception("UNAUTHORIZED")
        // The token for the retry is read under the same lock as the session check, so it comes
        // from the session just verified.
        val retryToken = synchronized(AuthManager) { checkSession(v); AuthManager.accessToken }
        // There is exactly one retry; it rebuilds the request through the same lambda, so the body
        // is re-sent with the new token.
        val resp2 = client.newCall(buildReq(retryToken)).execute()
        val body = resp2.body?.string() ?: ""; resp2.close()
        // Same post-wait session check as on the first attempt.
        checkSession(v)
        // A second 401 is not refreshed again; the call ends as UNAUTHORIZED.
        if (resp2.code == 401) throw Exception("UNAUTHORIZED")
        if (!resp2.isSuccessful) throw Exception("HTTP ${resp2.code}: $body")
        return body
    }

    /**
     * Both a session change and a rejected token produce the message UNAUTHORIZED. Here the class
     * is IllegalStateException; in authExec it is a plain Exception.
     */
    private fun checkSession(v: Long) {
        check(AuthManager.isLoggedIn && AuthManager.sessionVersion == v) { "UNAUTHORIZED" }
    }
    /**
     * Both helpers parse the whole body. An empty or non-JSON success body makes the JSONObject or
     * JSONArray constructor throw JSONException, so calls that ignore the reply use authExec
     * directly.
     */
    private fun authObject(buildReq: (String?) -> Request): JSONObject = JSONObject(authExec(buildReq))
    private fun authArray(buildReq: (String?) -> Request): JSONArray  = JSONArray(authExec(buildReq))

    // ── Auth ──────────────────────────────────────────────────────────────────
    data class AuthResult(
        val accessToken: String, val refreshToken: String,
        val userId: Int, val username: String, val email: String,
        val tier: String = "free", val proExpiresAt: Long = 0L,
        val createdAt: String = ""
    )

    /**
     * register and login take the id and the user's answer as captcha_id and captcha_answer.
     */
    data class CaptchaResult(val id: String, val question: String)
    /**
     * Thrown only by authError for login and register failures, so callers can tell a captcha
     * demand by type rather than by message.
     */
    class CaptchaRequiredException(message: String) : Exception(message)

    /**
     * purpose defaults to login. The reply must contain id and question, or getString throws
     * JSONException.
     */
    fun fetchCaptcha(purpose: String = "login"): CaptchaResult {
        val resp = client.newCall(Request.Builder().url("$BASE_URL/captcha?purpose=$purpose").get().build()).execute()
        val raw = resp.body?.string() ?: throw Exception("Empty")
        resp.close()
        // Status is checked after the body is read and the response closed; code and isSuccessful
        // stay readable after close.
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val j = JSONObject(raw)
        return CaptchaResult(j.getString("id"), j.getString("question"))
    }

    /**
     * Shared by register, login and refreshToken: the tokens sit at the top level and the profile
     * fields under user. pro_expires_at is multiplied by 1000, turning seconds into milliseconds
     * (60 becomes 60000); a missing value stays 0. created_at is cut to its first ten characters,
     * which keeps the yyyy-MM-dd part of an ISO timestamp.
     */
    private fun parseAuth(j: JSONObject): AuthResult {
        val u = j.getJSONObject("user")
        return AuthResult(
            j.getString("access_token"), j.getString("refresh_token"),
            u.getInt("id"), u.getString("username"), u.getString("email"),
            u.optString("tier", "free"), u.optLong("pro_expires_at", 0L) * 1000L,
            u.optString("created_at", "").take(10)
        )
    }

    fun register(
        username: String, email: String, password: String,
        captchaId: String = "", captchaAnswer: String = ""
    ): AuthResult {
        // The captcha fields are always sent, as empty strings when no captcha was shown.
        val body = JSONObject().put("username", username).put("email", email)
            .put("password", password).put("captcha_id", captchaId).put("captcha_answer", captchaAnswer)
        val resp = client.newCall(buildPost("/auth/register", body)).execute()
        val raw  = resp.body?.string() ?: throw Exception("Empty response")
        resp.close()
        // Non-2xx replies go through authError, which may return CaptchaRequiredException; the
        // second argument is used only when the server gives no text detail.
        if (!resp.isSuccessful) throw authError(raw, "注册失败")
        return parseAuth(JSONObject(raw))
    }

    fun login(
        username: String, password: String,
        captchaId: String = "", captchaAnswer: String = ""
    ): AuthResult {
        val body = JSONObject().put("username", username).put("password", password)
            .put("captcha_id", captchaId).put("captcha_answer", captchaAnswer)
        // Sent without an Authorization header; the credentials travel only in the body.
        val resp = client.newCall(buildPost("/auth/login", body)).execute()
        val raw  = resp.body?.string() ?: throw Exception("Empty response")
        resp.close()
        if (!resp.isSuccessful) throw authError(raw, "登录失败")
        return parseAuth(JSONObject(raw))
    }

    /**
     * Reads the reply's detail, which may be an object or a string. An object with code
     * CAPTCHA_REQUIRED yields CaptchaRequiredException carrying the server's message. A string
     * containing any of three fixed captcha error phrases yields CaptchaRequiredException with a
     * fixed prompt. Any other string becomes the message. A JSON array, a missing detail or an
     * unparseable body falls back to the fallback message. Example: {"detail":"bad password"}
     * gives Exception("bad password").
     */
    private fun authError(raw: String, fallback: String): Exception {
        // runCatching turns a non-JSON body, such as an HTML error page, into null instead of
        // throwing.
        val detail = runCatching { JSONObject(raw).opt("detail") }.getOrNull()
        if (detail is JSONObject && detail.optString("code") == "CAPTCHA_REQUIRED") {
            return CaptchaRequiredException(detail.optString("message", "请完成安全验证"))
        }
        if (detail is String && listOf("验证码错误","验证码无效","验证码已过期").any { detail.contains(it) }) {
            return CaptchaRequiredException("服务器要求安全验证，请输入下方验证码后重试")
        }
        return Exception((detail as? String) ?: fallback)
    }

    // ── Token refresh ─────────────────────────────────────────────────────────
    /**
     * POST /auth/refresh
     * 用 Refresh Token 换取新的 Access Token + Refresh Token。
     * 返回 AuthResult 对象。
     * 401/403 → Exception("UNAUTHORIZED")。
     */
    fun refreshToken(rt: String): AuthResult {
        val body = JSONObject().put("refresh_token", rt)
        // Sent without an Authorization header; the refresh token travels only in the body.
        val resp = client.newCall(buildPost("/auth/refresh", body)).execute()
        val raw  = resp.body?.string() ?: throw Exception("Empty response")
        resp.close()
        // 401 and 403 both map to UNAUTHORIZED; other failures, such as 500, keep their status
        // code in the message.
        if (resp.code == 401 || resp.code == 403) throw Exception("UNAUTHORIZED")
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}: Token 刷新失败")
        return parseAuth(JSONObject(raw))
    }

    // ── User info ─────────────────────────────────────────────────────────────
    data class UserInfo(val email: String, val createdAt: String)

    /**
     * Missing fields become empty strings; created_at is cut to ten characters, as in parseAuth.
     */
    fun fetchMe(): UserInfo {
        val j = authObject { t -> buildGet("/auth/me", t) }
        return UserInfo(
            email     = j.optString("email", ""),
            createdAt = j.optString("created_at", "").take(10)
        )
    }

    // ── Change password ────────────────────────────────────────────────────────
    fun changePassword(oldPassword: String, newPassword: String) {
        val body = JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
        // Builds its PUT inline rather than with buildPut, producing the same request. The reply
        // body is ignored, so success means only that authExec did not throw.
        authExec { t ->
            Request.Builder()
                .url("$BASE_URL/auth/change-password")
                .put(body.toString().toRequestBody(JSON))
                .run { if (t != null) addHeader("Authorization", "Bearer $t") else this }
                .build()
        }
    }

    // ── Change username ────────────────────────────────────────────────────────
    fun changeUsername(newUsername: String, password: String): String {
        val body = JSONObject().put("new_username", newUsername).put("password", password)
        // Returns the username from the reply, not the argument; a reply without it throws
        // JSONException.
        return authObject { t -> buildPut("/auth/change-username", body, t) }.getString("username")
    }

    // ── Change email ───────────────────────────────────────────────────────────
    fun changeEmail(newEmail: String, password: String): String {
        val body = JSONObject().put("new_email", newEmail).put("password", password)
        // Returns the email from the reply; a reply without it throws JSONException.
        return authObject { t -> buildPut("/auth/change-email", body, t) }.getString("email")
    }

    // ── News ──────────────────────────────────────────────────────────────────
    data class NewsItem(
        val datetime: Long, val headline: String, val summary: String,
        val url: String, val source: String
    )

    /**
     * The ticker is uppercased into the path. A non-2xx reply or a null body gives an empty list,
     * but network errors and malformed JSON still throw.
     */
    fun fetchNews(ticker: String): List<NewsItem> {
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/news/${ticker.uppercase()}").get().build()
        ).execute()
        val raw = resp.body?.string()
        resp.close()
        /**
         * The null-body case is handled here, after close, unlike the market-data calls that throw
         * on a null body.
         */
        if (raw == null || !resp.isSuccessful) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            // Every field is optional: a missing datetime becomes 0 and missing text becomes
            // empty.
            NewsItem(
                datetime = j.optLong("datetime", 0L),
                headline = j.optString("headline", ""),
                summary  = j.optString("summary", ""),
                url      = j.optString("url", ""),
                source   = j.optString("source", "")
            )
        }
    }

    // ── Portfolio history ──────────────────────────────────────────────────────
    data class PortfolioPoint(val date: String, val value: Double)

    // days 默认 90
    fun fetchPortfolioHistory(days: Int = 90): List<PortfolioPoint> {
        /**
         * days goes straight into the query. Each point needs both date and value, or the whole
         * call fails with JSONException.
         */
        val arr = authArray { t -> buildGet("/portfolio/history?days=$days", t) }
        return (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            PortfolioPoint(j.getString("date"), j.getDouble("value"))
        }
    }

    // ── Price alerts ───────────────────────────────────────────────────────────
    data class PriceAlert(val id: Int, val ticker: String, val condition: String, val threshold: Double, val isActive: Boolean, val triggeredAt: String?)

    /**
     * Requires a session. A record missing id, ticker, condition or threshold fails the whole
     * list; is_active defaults to true.
     */
    fun fetchAlerts(): List<PriceAlert> {
        val arr = authArray { t -> buildGet("/alerts", t) }
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            PriceAlert(
                id          = j.getInt("id"),
                ticker      = j.getString("ticker"),
                condition   = j.getString("condition"),
                threshold   = j.getDouble("threshold"),
                isActive    = j.optBoolean("is_active", true),
                triggeredAt = j.optString("triggered_at").let { if (it.isNullOrEmpty() || it == "null") null else it }
            )
        }
    }

    /**
     * The ticker is uppercased before sending, and condition is passed through as given.
     * triggeredAt is set to null rather than read, so a newly created alert is always untriggered
     * on the client.
     */
    fun createAlert(ticker: String, condition: String, threshold: Double): PriceAlert {
        val body = JSONObject().put("ticker", ticker.uppercase()).put("condition", condition).put("threshold", threshold)
        val j = authObject { t -> buildPost("/alerts", body, t) }
        return PriceAlert(
            id          = j.getInt("id"),
            ticker      = j.getString("ticker"),
            condition   = j.getString("condition"),
            threshold   = j.getDouble("threshold"),
            isActive    = j.optBoolean("is_active", true),
            triggeredAt = null
        )
    }

    fun deleteAlert(alertId: Int) {
        // Uses authExec directly because the reply is not parsed; any 2xx counts as success.
        authExec { t -> buildDelete("/alerts/$alertId", t) }
    }

    // ── FCM token registration ─────────────────────────────────────────────────

    /**
     * Register the FCM device token with the backend.
     */
    fun updateFcmToken(token: String) {
        val body = JSONObject().put("token", token)
        // A PUT through authExec, so it needs a live session and is retried once after a token
        // refresh.
        authExec { t -> buildPut("/auth/fcm-token", body, t) }
    }

    /**
     * Unregister a specific device token.
     *
     * Uses the given [accessToken] instead of the one held by AuthManager.
     */
    fun unregisterFcmToken(accessToken: String, deviceToken: String) {
        // Bypasses authExec: there is no session check and no refresh on 401. The given token is
        // used even when AuthManager holds a different one or none. The device token goes in a
        // DELETE body.
        val body = JSONObject().put("token", deviceToken).toString()
        val req  = Request.Builder()
            .url("$BASE_URL/auth/fcm-token")
            .header("Authorization", "Bearer $accessToken")
            .delete(body.toRequestBody(JSON))
            .build()
        // use closes the response without reading the body; any non-2xx reply, including 401,
        // throws with only the status code.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        }
    }

    // ── Sector ────────────────────────────────────────────────────────────────
    data class SectorInfo(val ticker: String, val sector: String, val sicDescription: String)

    /** Returns the sector and SIC description for a ticker. */
    fun fetchSectorInfo(ticker: String): SectorInfo {
        /**
         * Unauthenticated. A missing sector falls back to a fixed default label, and a missing
         * ticker falls back to the argument as passed, not uppercased.
         */
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/sector/${ticker.uppercase()}").get().build()
        ).execute()
        val raw = resp.body?.string() ?: throw Exception("Empty")
        resp.close()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val j = JSONObject(raw)
        return SectorInfo(
            ticker         = j.optString("ticker", ticker),
            sector         = j.optString("sector", "其他"),
            sicDescription = j.optString("sic_description", "")
        )
    }

    // ── Ticker search (autocomplete) ───────────────────────────────────────────
    data class TickerResult(val ticker: String, val name: String)

    /**
     * Blank queries return empty without any request. Otherwise the query is trimmed, uppercased
     * and URL-encoded, so " brk b " is sent as BRK+B.
     */
    fun searchTickers(q: String): List<TickerResult> {
        if (q.isBlank()) return emptyList()
        val encoded = URLEncoder.encode(q.trim().uppercase(), "UTF-8")
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/search/ticker?q=$encoded").get().build()
        ).execute()
        val raw  = resp.body?.string()
        resp.close()
        /**
         * A non-2xx reply or a null body gives an empty list; each entry still needs a ticker, or
         * JSONException is thrown.
         */
        if (raw == null || !resp.isSuccessful) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            TickerResult(j.getString("ticker"), j.optString("name", ""))
        }
    }

    // ── Fundamentals ────────────────────────────────────────────────────────────
    data class Fundamentals(
        val pe: Double?, val eps: Double?,
        val week52High: Double?, val week52Low: Double?,
        val marketCap: Double?, val dividendYield: Double?
    )

    /**
     * Goes through authObject, so it needs a logged-in session. optDouble returns NaN for a
     * missing, null or non-numeric key, and takeIf maps NaN to null. Absent fields therefore
     * become null while a real 0.0 is kept.
     */
    fun fetchFundamentals(ticker: String): Fundamentals {
        val j = authObject { t -> buildGet("/fundamentals/${ticker.uppercase()}", t) }
        return Fundamentals(
            pe            = j.optDouble("pe").takeIf { !it.isNaN() },
            eps           = j.optDouble("eps").takeIf { !it.isNaN() },
            week52High    = j.optDouble("week52High").takeIf { !it.isNaN() },
            week52Low     = j.optDouble("week52Low").takeIf { !it.isNaN() },
            marketCap     = j.optDouble("marketCap").takeIf { !it.isNaN() },
            dividendYield = j.optDouble("dividendYield").takeIf { !it.isNaN() }
        )
    }

    // ── Dividends ───────────────────────────────────────────────────────────────
    data class Dividend(val exDate: String, val payDate: String, val cashAmount: Double, val frequency: Int?)

    /**
     * Unauthenticated; a non-2xx reply gives an empty list. Entries with an empty ex_date or a
     * cash_amount of zero or less are dropped after mapping. An entry with no cash_amount defaults
     * to 0.0 and is therefore filtered out.
     */
    fun fetchDividends(ticker: String): List<Dividend> {
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/dividends/${ticker.uppercase()}").get().build()
        ).execute()
        val raw = resp.body?.string() ?: return emptyList()
        resp.close()
        if (!resp.isSuccessful) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            Dividend(
                exDate     = j.optString("ex_date", ""),
                payDate    = j.optString("pay_date", ""),
                cashAmount = j.optDouble("cash_amount", 0.0),
                frequency  = if (j.isNull("frequency")) null else j.optInt("frequency")
            )
        }.filter { it.exDate.isNotEmpty() && it.cashAmount > 0.0 }
    }

    // ── Fund holdings (ETF only) ─────────────────────────────────────────────────
    data class FundHolding(val symbol: String, val name: String, val percent: Double)

    /**
     * Unauthenticated; a non-2xx reply gives an empty list. Missing fields default to empty text
     * and 0.0 percent, and no entry is filtered out.
     */
    fun fetchFundHoldings(ticker: String): List<FundHolding> {
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/fund-holdings/${ticker.uppercase()}").get().build()
        ).execute()
        val raw = resp.body?.string() ?: return emptyList()
        resp.close()
        if (!resp.isSuccessful) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            FundHolding(
                symbol  = j.optString("symbol", ""),
                name    = j.optString("name", ""),
                percent = j.optDouble("percent", 0.0)
            )
        }
    }

    // ── Quote ─────────────────────────────────────────────────────────────────
    fun fetchQuote(ticker: String, force: Boolean = false): StockQuote {
        // The ticker is used as given, unlike most other market calls, which uppercase it. force
        // adds ?force=true to the path.
        val url = "$BASE_URL/quote/$ticker${if (force) "?force=true" else ""}"
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        val raw = resp.body?.string() ?: throw Exception("Empty")
        resp.close()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val j = JSONObject(raw)
        // name falls back to the ticker and volume to 0. Every price field is required, so any
        // missing one throws JSONException. source is always backend.
        return StockQuote(
            ticker    = j.getString("ticker"),
            name      = j.optString("name", ticker),
            price     = j.getDouble("price"),
            prevClose = j.getDouble("prevClose"),
            open      = j.getDouble("open"),
            high      = j.getDouble("high"),
            low       = j.getDouble("low"),
            volume    = j.optLong("volume", 0),
            change    = j.getDouble("change"),
            changePct = j.getDouble("changePct"),
            source    = "backend"
        )
    }

    // ── History ───────────────────────────────────────────────────────────────
    fun fetchHistory(ticker: String, days: Int = 1825, force: Boolean = false): List<Candle> {
        // days defaults to 1825. force appends &force=true after days, giving
        // ?days=1825&force=true.
        val url = "$BASE_URL/history/$ticker?days=$days${if (force) "&force=true" else ""}"
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        val raw = resp.body?.string() ?: throw Exception("Empty")
        resp.close()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        // Candles keep the server's order. Date and the four prices are required for each candle;
        // volume defaults to 0.
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            Candle(
                date   = c.getString("date"),
                open   = c.getDouble("open"),
                high   = c.getDouble("high"),
                low    = c.getDouble("low"),
                close  = c.getDouble("close"),
                volume = c.optLong("volume", 0)
            )
        }
    }

    // ── Snapshots (batch) ─────────────────────────────────────────────────────
    fun fetchSnapshots(tickers: List<String>): Map<String, StockQuote> {
        // Tickers are joined by commas, so [AAPL, MSFT] becomes ?tickers=AAPL,MSFT.
        val url = "$BASE_URL/snapshots?tickers=${tickers.joinToString(",")}"
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        val raw = resp.body?.string() ?: throw Exception("Empty")
        resp.close()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val result = mutableMapOf<String, StockQuote>()
        val arr = JSONArray(raw)
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i)
            // The map is keyed by the ticker the server returns. A ticker the server omits is
            // simply absent, and a repeated one keeps its last entry.
            val t = j.getString("ticker")
            result[t] = StockQuote(
                ticker    = t,
                name      = j.optString("name", t),
                price     = j.getDouble("price"),
                prevClose = j.getDouble("prevClose"),
                open      = j.getDouble("open"),
                high      = j.getDouble("high"),
                low       = j.getDouble("low"),
                volume    = j.optLong("volume", 0),
                change    = j.getDouble("change"),
                changePct = j.getDouble("changePct"),
                source    = "backend"
            )
        }
        return result
    }

    // ── Trades (authenticated) ────────────────────────────────────────────────
    fun fetchTrades(ticker: String? = null): List<Trade> {
        // With no ticker, every trade is fetched; the ticker is passed into the query as given.
        val path = if (ticker != null) "/trades?ticker=$ticker" else "/trades"
        return authArray { t -> buildGet(path, t) }.let { arr ->
            (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                // Trade data is required apart from commission and platform_fee, which default to
                // 0.0.
                Trade(
                    id          = j.getInt("id"),
                    side        = j.getString("side"),
                    ticker      = j.getString("ticker"),
                    date        = j.getString("date"),
                    price       = j.getDouble("price"),
                    shares      = j.getDouble("shares"),
                    commission  = j.optDouble("commission", 0.0),
                    platformFee = j.optDouble("platform_fee", 0.0)
                )
            }
        }
    }

    fun createTrade(trade: Trade): Trade {
        // Sends every field except id.
        val body = JSONObject()
            .put("side",         trade.side)
            .put("ticker",       trade.ticker)
            .put("date",         trade.date)
            .put("price",        trade.price)
            .put("shares",       trade.shares)
            .put("commission",   trade.commission)
            .put("platform_fee", trade.platformFee)
        // Only the server's id is copied onto the passed trade, so the rest of the result reflects
        // the client's input rather than the stored row.
        val id = authObject { t -> buildPost("/trades", body, t) }.getInt("id")
        return trade.copy(id = id)
    }

    fun updateTrade(trade: Trade): Trade {
        val body = JSONObject()
            .put("side",         trade.side)
            .put("ticker",       trade.ticker)
            .put("date",         trade.date)
            .put("price",        trade.price)
            .put("shares",       trade.shares)
            .put("commission",   trade.commission)
            .put("platform_fee", trade.platformFee)
        // The reply must be a JSON object because authObject parses it, but its contents are
        // ignored, and the argument is returned unchanged.
        authObject { t -> buildPut("/trades/${trade.id}", body, t) }
        return trade
    }

    fun deleteTrade(tradeId: Int) {
        authExec { t -> buildDelete("/trades/$tradeId", t) }
    }

    // ── Watchlist (authenticated) ─────────────────────────────────────────────
    data class WatchlistItem(val ticker: String, val groupName: String)

    fun fetchWatchlist(): List<WatchlistItem> {
        val arr = authArray { t -> buildGet("/watchlist", t) }
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            // The default group label is used both when group_name is absent and when it is empty,
            // through ifEmpty.
            WatchlistItem(j.getString("ticker"), j.optString("group_name", "默认").ifEmpty { "默认" })
        }
    }

    fun addWatchlist(ticker: String) {
        // POST with an empty JSON object as body; the uppercased ticker in the path identifies the
        // item.
        authExec { t -> buildPost("/watchlist/${ticker.uppercase()}", JSONObject(), t) }
    }

    fun removeWatchlist(ticker: String) {
        authExec { t -> buildDelete("/watchlist/${ticker.uppercase()}", t) }
    }

    fun updateWatchlistGroup(ticker: String, groupName: String) {
        val body = JSONObject().put("group_name", groupName)
        // Only the group name goes in the body; the ticker is uppercased into the path.
        authExec { t -> buildPut("/watchlist/${ticker.uppercase()}/group", body, t) }
    }

    // ── Earnings ─────────────────────────────────────────────────────────────
    data class EarningsInfo(val date: String, val hour: String)

    /**
     * Returns null on a non-2xx reply or a null body, or when date is missing or empty; hour may
     * be empty.
     */
    fun fetchNextEarnings(ticker: String): EarningsInfo? {
        val resp = client.newCall(Request.Builder().url("$BASE_URL/earnings/${ticker.uppercase()}").get().build()).execute()
        val raw = resp.body?.string()
        resp.close()
        if (raw == null || !resp.isSuccessful) return null
        val j = JSONObject(raw)
        val date = j.optString("date", "")
        if (date.isEmpty()) return null
        return EarningsInfo(date = date, hour = j.optString("hour", ""))
    }

    // ── Tax (authenticated) ───────────────────────────────────────────────────
    data class TaxRecord(
        val sellDate: String, val ticker: String, val shares: Double,
        val buyDate: String, val buyPrice: Double, val sellPrice: Double,
        val costBasis: Double, val proceeds: Double, val gainLoss: Double
    )

    /** @param year  filter to a single calendar year; null = all trades */
    fun fetchTaxReport(year: Int? = null): List<TaxRecord> {
        /**
         * A null year omits the filter. All nine fields are required for each record, so one
         * incomplete row fails the whole report.
         */
        val path = if (year != null) "/tax/report?year=$year" else "/tax/report"
        val arr  = authArray { t -> buildGet(path, t) }
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            TaxRecord(
                sellDate  = j.getString("sell_date"),  ticker    = j.getString("ticker"),
                shares    = j.getDouble("shares"),     buyDate   = j.getString("buy_date"),
                buyPrice  = j.getDouble("buy_price"),  sellPrice = j.getDouble("sell_price"),
                costBasis = j.getDouble("cost_basis"), proceeds  = j.getDouble("proceeds"),
                gainLoss  = j.getDouble("gain_loss")
            )
        }
    }

    // ── Membership ────────────────────────────────────────────────────────────
    data class MembershipInfo(val tier: String, val expiresAt: Long)  // expiresAt in ms

    /**
     * expires_at arrives in seconds and is multiplied by 1000 into milliseconds (60 becomes
     * 60000); a missing value stays 0 and tier defaults to free.
     */
    fun getMembershipInfo(): MembershipInfo {
        val j = authObject { t -> buildGet("/membership/info", t) }
        return MembershipInfo(
            tier      = j.optString("tier", "free"),
            expiresAt = j.optLong("expires_at", 0L) * 1000L
        )
    }

    /**
     * The code goes in the body; the reply is parsed exactly as in getMembershipInfo.
     */
    fun activateCode(code: String): MembershipInfo {
        val body = JSONObject().put("code", code)
        val j = authObject { t -> buildPost("/membership/activate", body, t) }
        return MembershipInfo(
            tier      = j.optString("tier", "free"),
            expiresAt = j.optLong("expires_at", 0L) * 1000L
        )
    }

    // ── Payment ───────────────────────────────────────────────────────────────
    data class PayOrder(
        val orderId: String, val method: String,
        // Alipay
        val alipayOrderString: String? = null,
        // WeChat Android
        val wechatAppId: String? = null,
        val wechatPartnerId: String? = null,
        val wechatPrepayId: String? = null,
        val wechatNonceStr: String? = null,
        val wechatTimestamp: String? = null,
        val wechatSign: String? = null,
        val wechatPackage: String? = null
    )

    /**
     * getPayStatus maps any unrecognised or missing status text to PENDING.
     */
    enum class PayStatus { PENDING, PAID, FAILED, EXPIRED }

    data class MembershipRecord(
        val plan: String, val method: String,
        val amount: Double?, val expiresAt: Long, val createdAt: Long
    )

    /** No-auth: fetch pay config */
    fun fetchPayConfig() {
        /**
         * Copies the server's payment settings into AppConfig. A non-2xx reply or a null body
         * returns before any assignment, so earlier values stay. On a successful reply, any
         * missing key resets that setting to the default written here; for example, no
         * free_trades_limit sets 20.
         */
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/pay/config").get().build()
        ).execute()
        val raw = resp.body?.string()
        resp.close()
        if (raw == null || !resp.isSuccessful) return
        val j = JSONObject(raw)
        AppConfig.alipayAppId        = j.optString("alipay_app_id", "")
        AppConfig.wechatAppId        = j.optString("wechat_app_id", "")
        AppConfig.freeWatchlistLimit = j.optInt("free_watchlist_limit", 5)
        AppConfig.freeTradesLimit    = j.optInt("free_trades_limit", 20)
        AppConfig.monthlyPrice       = j.optString("monthly_price", "18")
        AppConfig.yearlyPrice        = j.optString("yearly_price", "128")
        AppConfig.yearlyOriginal     = j.optString("yearly_original", "216")
    }

    /** Authenticated: create a payment order */
    fun createPayOrder(plan: String, method: String): PayOrder {
        // Each optional field becomes null when absent or empty (optString gives an empty string),
        // so fields the server leaves out stay null. method echoes the argument rather than the
        // reply, and order_id is required.
        val body = JSONObject().put("plan", plan).put("method", method)
        val j = authObject { t -> buildPost("/pay/create", body, t) }
        return PayOrder(
            orderId           = j.getString("order_id"),
            method            = method,
            alipayOrderString = j.optString("alipay_order_string").takeIf { it.isNotEmpty() },
            wechatAppId       = j.optString("appid").takeIf { it.isNotEmpty() },
            wechatPartnerId   = j.optString("partnerid").takeIf { it.isNotEmpty() },
            wechatPrepayId    = j.optString("prepayid").takeIf { it.isNotEmpty() },
            wechatNonceStr    = j.optString("noncestr").takeIf { it.isNotEmpty() },
            wechatTimestamp   = j.optString("timestamp").takeIf { it.isNotEmpty() },
            wechatSign        = j.optString("sign").takeIf { it.isNotEmpty() },
            wechatPackage     = j.optString("package").takeIf { it.isNotEmpty() }
        )
    }

    /** Authenticated: poll order status */
    fun getPayStatus(orderId: String): PayStatus {
        // orderId goes into the path as given; an absent status counts as PENDING.
        val j = authObject { t -> buildGet("/pay/status/$orderId", t) }
        return when (j.optString("status")) {
            "paid"    -> PayStatus.PAID
            "failed"  -> PayStatus.FAILED
            "expired" -> PayStatus.EXPIRED
            else      -> PayStatus.PENDING
        }
    }

    /** Authenticated: fetch payment history */
    fun getMembershipHistory(): List<MembershipRecord> {
        // amount is null when absent or a JSON null. Both timestamps are converted from seconds to
        // milliseconds, and a missing one stays 0.
        val arr = authArray { t -> buildGet("/membership/history", t) }
        return (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            MembershipRecord(
                plan      = j.optString("plan", ""),
                method    = j.optString("method", ""),
                amount    = if (j.isNull("amount")) null else j.optDouble("amount"),
                expiresAt = j.optLong("expires_at", 0L) * 1000L,
                createdAt = j.optLong("created_at", 0L) * 1000L
            )
        }
    }

    // ── Password Reset ────────────────────────────────────────────────────────

    fun requestPasswordReset(identifier: String): String {
        // Unauthenticated POST.
        val body = JSONObject().put("identifier", identifier).toString().toRequestBody(JSON)
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/auth/forgot-password").post(body).build()
        ).execute()
        val raw = resp.body?.string()
        resp.close()
        // On failure the raw body itself becomes the exception message. When there is no body, a
        // fixed message is used instead.
        if (raw == null || !resp.isSuccessful) throw Exception(raw ?: "请求失败")
        // A success reply without message falls back to a fixed confirmation text.
        return JSONObject(raw).optString("message", "验证码已发送")
    }

    /**
     * Unauthenticated, like requestPasswordReset, but the error path extracts detail instead of
     * using the raw body.
     */
    fun confirmPasswordReset(identifier: String, code: String, newPassword: String): String {
        val body = JSONObject()
            .put("identifier", identifier)
            .put("code", code)
            .put("new_password", newPassword)
            .toString().toRequestBody(JSON)
        val resp = client.newCall(
            Request.Builder().url("$BASE_URL/auth/reset-password").post(body).build()
        ).execute()
        val raw = resp.body?.string()
        resp.close()
        if (raw == null || !resp.isSuccessful) {
            // runCatching turns a non-JSON body or a missing detail into null, and the fixed
            // fallback message is then used.
            val msg = runCatching { JSONObject(raw ?: "").getString("detail") }.getOrNull()
            throw Exception(msg ?: "验证码无效或已过期")
        }
        // A success reply without message falls back to a fixed confirmation text.
        return JSONObject(raw).optString("message", "密码已重置")
    }
}
