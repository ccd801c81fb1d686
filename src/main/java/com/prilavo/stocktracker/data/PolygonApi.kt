/*
 * Fetches stock quotes, daily candles and intraday minute bars, trying the app backend first and
 * falling back to direct Polygon aggregate calls or to FinnhubApi when the backend path throws.
 * backendGet turns HTTP and network failures into IllegalStateException with user-facing messages.
 * polygonGet appends the API key and refuses to run when no key is set. The quote methods rethrow
 * coroutine cancellation, and rethrow the backend error when no Polygon key is configured. Every
 * call blocks the calling thread on the one shared OkHttpClient, and realtime quotes carry the
 * session computed by marketStatus.
 */
package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.model.StockQuote
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray

object PolygonApi {

    private const val BASE    = "https://api.polygon.io"
    /**
     * A blank key makes polygonGet throw, and it stops fetchQuote and fetchRealtimeQuote from
     * falling back to Finnhub.
     */
    private const val API_KEY = ApiConfig.POLYGON_KEY

    /**
     * All requests share this client: 15 s to connect and 20 s per read, and a read timeout
     * reaches backendGet as SocketTimeoutException.
     */
    private val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // The logged request line keeps the API key out of the device log.
        .addInterceptor(okhttp3.logging.HttpLoggingInterceptor {
            // Replaces everything after apiKey= up to the next & or whitespace, so a URL ending in
            // apiKey=<key> is logged as apiKey=██.
            okhttp3.logging.HttpLoggingInterceptor.Logger.DEFAULT.log(it.replace(Regex("apiKey=[^&\\s]*"), "apiKey=██"))
        }.apply {
            // BASIC logs only request and response lines, never headers or bodies.
            level = okhttp3.logging.HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    // Session by minutes since midnight ET: 04:00–09:30 pre, 09:30–16:00 open, 16:00–20:00 after hours
    val marketStatus: MarketStatus
        get() {
            // Uses New York time rather than the device zone, so daylight-saving shifts follow the
            // zone data.
            val cal   = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"))
            val dow   = cal.get(Calendar.DAY_OF_WEEK)
            // For example, 09:45 ET gives 9*60+45 = 585, which falls in 570 until 960 and so is
            // OPEN, while 20:00 gives 1200 and is CLOSED.
            val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            return when (dow) {
                Calendar.SUNDAY, Calendar.SATURDAY -> MarketStatus.CLOSED
                else -> when (minutes) {
                    in 240 until 570  -> MarketStatus.PRE_MARKET
                    in 570 until 960  -> MarketStatus.OPEN
                    in 960 until 1200 -> MarketStatus.AFTER_HOURS
                    else              -> MarketStatus.CLOSED
                }
            }
        }

    private val BACKEND = ApiConfig.BACKEND_URL

    /**
     * Returns the raw body text of a GET on the backend, and reports every failure as
     * IllegalStateException with a message meant for display.
     */
    private fun backendGet(path: String): String {
        val req = Request.Builder().url("$BACKEND$path").get().build()
        return try {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    // This exception is not an IOException, so it passes through the catch blocks
                    // below unchanged.
                    throw IllegalStateException(
                        when {
                            r.code == 404              -> "该股票暂无行情数据，请检查股票代码"
                            r.code == 429              -> "行情请求过于频繁，请稍后重试"
                            r.code == 401 || r.code == 403 -> "行情数据源访问受限，请联系管理员检查服务端配置"
                            // Any status from 500 to 599 maps to one message, and unlisted codes
                            // such as 400 fall to the generic text that includes the number.
                            r.code in 500..599         -> "行情服务暂时不可用，请稍后重试"
                            else                       -> "行情请求失败（HTTP ${r.code}）"
                        }
                    )
                }
                r.body?.string()
                    ?: throw IllegalStateException("行情服务返回空数据，请稍后重试")
            }
        } catch (e: java.net.SocketTimeoutException) {
            // This catch must stay ahead of the IOException one: SocketTimeoutException is a
            // subclass and would otherwise get the generic connection message.
            throw IllegalStateException("行情请求超时，请稍后重试", e)
        } catch (e: java.io.IOException) {
            throw IllegalStateException("无法连接行情服务，请检查网络后重试", e)
        }
    }

    private fun polygonGet(url: String): org.json.JSONObject {
        if (API_KEY.isBlank()) {
            throw IllegalStateException("行情后端不可用，且未配置备用 Polygon 数据源")
        }
        // A URL that already has a query, such as ...?adjusted=true, gets &apiKey=, and one
        // without a query gets ?apiKey=.
        val sep = if (url.contains("?")) "&" else "?"
        val full = "$url${sep}apiKey=$API_KEY"
        client.newCall(Request.Builder().url(full).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("Polygon HTTP ${r.code}")
            return org.json.JSONObject(r.body?.string() ?: throw Exception("Empty body"))
        }
    }

    /**
     * Missing required fields make getDouble throw, which triggers the Finnhub fallback just as a
     * network error does; name defaults to the ticker and volume defaults to 0.
     */
    fun fetchQuote(ticker: String): StockQuote = try {
        val j = org.json.JSONObject(backendGet("/quote/$ticker"))
        StockQuote(
            ticker        = j.getString("ticker"),
            name          = j.optString("name", ticker),
            price         = j.getDouble("price"),
            prevClose     = j.getDouble("prevClose"),
            open          = j.getDouble("open"),
            high          = j.getDouble("high"),
            low           = j.getDouble("low"),
            volume        = j.optLong("volume", 0L),
            change        = j.getDouble("change"),
            changePct     = j.getDouble("changePct"),
            source        = "backend"
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine is not turned into a fallback request.
        if (e is kotlin.coroutines.cancellation.CancellationException || API_KEY.isBlank()) throw e
        FinnhubApi.fetchQuote(ticker)
    }

    fun fetchRealtimeQuote(ticker: String): RealtimeQuote = try {
        val j = org.json.JSONObject(backendGet("/quote/$ticker"))
        val price   = j.getDouble("price")
        val prev    = j.getDouble("prevClose")
        // Amplitude is the day range as a percent of the previous close: high 105, low 100 and
        // prevClose 100 give 5.0, and a zero prevClose gives 0.0 instead of a division by zero.
        val amp     = if (prev != 0.0) (j.getDouble("high") - j.getDouble("low")) / prev * 100 else 0.0
        RealtimeQuote(
            ticker            = ticker,
            price             = price,
            open              = j.getDouble("open"),
            high              = j.getDouble("high"),
            low               = j.getDouble("low"),
            prevClose         = prev,
            volume            = j.optLong("volume", 0L),
            change            = j.getDouble("change"),
            changePct         = j.getDouble("changePct"),
            amplitude         = amp,
            marketStatus = marketStatus
        )
    } catch (e: Exception) {
        if (e is kotlin.coroutines.cancellation.CancellationException || API_KEY.isBlank()) throw e
        FinnhubApi.fetchRealtimeQuote(ticker)
    }

    /**
     * Sends one backend request with comma-joined tickers and keys the result by the ticker each
     * row reports, so a repeated ticker keeps its last row.
     */
    fun fetchSnapshots(tickers: List<String>): Map<String, StockQuote> = try {
        val joined = tickers.joinToString(",")
        val arr = JSONArray(backendGet("/snapshots?tickers=$joined"))
        buildMap {
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                val t = j.getString("ticker")
                put(t, StockQuote(
                    ticker        = t,
                    name          = j.optString("name", t),
                    price         = j.getDouble("price"),
                    prevClose     = j.getDouble("prevClose"),
                    open          = j.getDouble("open"),
                    high          = j.getDouble("high"),
                    low           = j.getDouble("low"),
                    volume        = j.optLong("volume", 0L),
                    change        = j.getDouble("change"),
                    changePct     = j.getDouble("changePct"),
                    source        = "backend"
                ))
            }
        }
    } catch (e: Exception) {
        // backend unavailable — fall back to per-ticker Finnhub
        buildMap {
            // In the fallback a ticker that fails is left out of the map, so callers may get fewer
            // entries than they asked for.
            tickers.forEach { t ->
                runCatching { put(t, FinnhubApi.fetchQuote(t)) }
                // The pause runs after every ticker, including failed ones, so five tickers add
                // about 1 s.
                Thread.sleep(200)
            }
        }
    }

    /**
     * By default this asks for 1825 days, about five years. Rows whose close is missing or not
     * positive are dropped, and any exception switches to Polygon directly.
     */
    fun fetchHistory(ticker: String, days: Int = 1825): List<Candle> = try {
        val arr = JSONArray(backendGet("/history/$ticker?days=$days"))
        (0 until arr.length()).mapNotNull { i ->
            val c = arr.getJSONObject(i)
            val close = c.optDouble("close", 0.0)
            if (close <= 0) null
            else Candle(
                date     = c.getString("date"),
                open     = c.getDouble("open"),
                high     = c.getDouble("high"),
                low      = c.getDouble("low"),
                close    = close,
                volume   = c.optLong("volume", 0L)
            )
        }
    } catch (e: Exception) {
        // backend unavailable — fall back to Polygon direct
        fetchHistoryDirect(ticker, days)
    }

    /**
     * minuteOfDay counts minutes from 04:00 ET, so valid values run from 0 to 959.
     */
    data class IntradayBar(
        val minuteOfDay: Int,   // 0 = 04:00 ET, 960 = 20:00 ET
        val close: Double,
        val volume: Long,
    )

    /**
     * Tries the backend, then Polygon directly, then Finnhub, treating an empty list like a
     * failure; it returns an empty list instead of throwing when all three fail.
     */
    fun fetchIntraday(ticker: String): List<IntradayBar> {
        // Primary: backend
        try {
            val arr = JSONArray(backendGet("/intraday/$ticker"))
            val bars = (0 until arr.length()).mapNotNull { i ->
                val b = arr.getJSONObject(i)
                // A missing minute_of_day becomes -1, so the bar is dropped.
                val mod   = b.optInt("minute_of_day", -1)
                val close = b.optDouble("close", 0.0)
                if (mod < 0 || close <= 0) null
                else IntradayBar(mod, close, b.optLong("volume", 0L))
            }
            if (bars.isNotEmpty()) return bars
        } catch (_: Exception) {}
        // Fallback 1: fetch directly from Polygon
        try {
            val direct = fetchIntradayDirect(ticker)
            if (direct.isNotEmpty()) return direct
        } catch (_: Exception) {}
        // Fallback 2: Finnhub
        return try { FinnhubApi.fetchIntraday(ticker) } catch (_: Exception) { emptyList() }
    }

    /**
     * Loads one-minute bars for the latest weekday in New York; a Sunday steps back two days to
     * Friday.
     */
    private fun fetchIntradayDirect(ticker: String): List<IntradayBar> {
        val nyTZ = TimeZone.getTimeZone("America/New_York")
        val sdf  = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = nyTZ }
        val cal  = Calendar.getInstance(nyTZ)

        // Skip weekends to find the most recent trading day
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
               cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        val date = sdf.format(cal.time)

        val baseUrl = "$BASE/v2/aggs/ticker/$ticker/range/1/minute/$date/$date?adjusted=true&sort=asc&limit=1000"
        val json = try {
            polygonGet("$baseUrl&extended_hours=true")
        } catch (e: Exception) {
            // When the request with extended hours fails with 403, it retries once for regular
            // hours only, and any other error goes back to fetchIntraday.
            if (e.message?.contains("403") == true) polygonGet(baseUrl) else throw e
        }
        val arr = json.optJSONArray("results") ?: return emptyList()

        // 04:00 ET as base
        val openMs = Calendar.getInstance(nyTZ).apply {
            // Parsing in the New York zone gives that day's midnight ET, and the fields below move
            // it to 04:00 ET.
            time = sdf.parse(date)!!
            set(Calendar.HOUR_OF_DAY, 4)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        return (0 until arr.length()).mapNotNull { i ->
            val bar = arr.getJSONObject(i)
            val ts  = bar.getLong("t")
            // A bar stamped 90 minutes after 04:00 ET gives 5,400,000 / 60,000 = 90, which is
            // 05:30 ET.
            val mod = ((ts - openMs) / 60_000L).toInt()
            // keep minutes from 04:00 ET up to 20:00 ET
            if (mod < 0 || mod >= 960) return@mapNotNull null
            val close = bar.optDouble("c", 0.0)
            if (close <= 0) return@mapNotNull null
            IntradayBar(mod, close, bar.optLong("v", 0L))
        }
    }

    /**
     * The range ends today in the device's default zone and starts days earlier, while bar dates
     * below are formatted in New York time.
     */
    private fun fetchHistoryDirect(ticker: String, days: Int): List<Candle> {
        val sdf  = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal  = Calendar.getInstance()
        val to   = sdf.format(cal.time)
        cal.add(Calendar.DAY_OF_YEAR, -days)
        val from = sdf.format(cal.time)

        val url  = "$BASE/v2/aggs/ticker/$ticker/range/1/day/$from/$to?adjusted=true&sort=asc&limit=5000"
        val json = polygonGet(url)

        // An empty result throws, and fetchHistory passes that exception on to its caller because
        // no further fallback exists.
        if (json.optInt("resultsCount", 0) == 0) throw Exception("No history for $ticker")

        val arr = json.getJSONArray("results")
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/New_York")
        }
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.getJSONObject(i)
            val close = c.optDouble("c", 0.0)
            if (close <= 0) return@mapNotNull null   // skip bars without a close
            // A missing open, high or low falls back to the close, so a bar with only c still
            // yields a flat candle.
            Candle(
                date     = dateFmt.format(Date(c.getLong("t"))),
                open     = c.optDouble("o", close),
                high     = c.optDouble("h", close),
                low      = c.optDouble("l", close),
                close    = close,
                volume   = c.optLong("v", 0L)
            )
        }
    }
}
