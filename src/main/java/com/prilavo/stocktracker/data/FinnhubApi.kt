/*
 * Fetches quotes and same-day minute bars from Finnhub. Every call goes through get, which needs a
 * non-blank key, appends it as a token parameter, runs a blocking request and parses JSON,
 * throwing on a non-2xx status or an empty body. The two quote methods read the same fields, and
 * fetchIntraday turns candle timestamps into minutes after 04:00 New York time.
 */
package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.model.StockQuote
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject

private const val BASE = "https://finnhub.io/api/v1"

/**
 * Finnhub REST API 客户端，作为后端不可用时的备用行情数据源。
 */
object FinnhubApi {
    /**
     * Shared by all requests; a connect or read stalling past 10 seconds fails the call with an
     * exception.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        // The logged request line keeps the token out of the device log.
        .addInterceptor(HttpLoggingInterceptor {
            HttpLoggingInterceptor.Logger.DEFAULT.log(it.replace(Regex("token=[^&\\s]*"), "token=██"))
        }.apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    @Throws(Exception::class)
    private fun get(path: String): JSONObject {
        if (ApiConfig.FINNHUB_KEY.isBlank()) throw IllegalStateException("行情后端不可用，且未配置备用 Finnhub 数据源")
        // A path already holding a query, as /quote?symbol=X, gets &token=; a bare path gets
        // ?token=.
        val sep = if (path.contains("?")) "&" else "?"
        val url = "$BASE$path${sep}token=${ApiConfig.FINNHUB_KEY}"
        val req = Request.Builder().url(url).build()
        // execute blocks the calling thread; use closes the response even when the status check
        // throws.
        val body = client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("Finnhub HTTP ${resp.code}")
            resp.body?.string() ?: throw Exception("Empty body")
        }
        return JSONObject(body)
    }

    /** 日级快照：当日 OHLC + 前收盘 */
    fun fetchQuote(ticker: String, name: String = ticker): StockQuote {
        val j = get("/quote?symbol=$ticker")
        // A missing c reads as 0.0, which the check below reports as no data for the ticker.
        val price = j.optDouble("c", 0.0)
        val prev = j.optDouble("pc", 0.0)
        if (price == 0.0) throw Exception("No Finnhub data for $ticker")
        // Absent o, h and l fall back to the current price, and absent d to price minus previous
        // close.
        return StockQuote(
            ticker = ticker, name = name,
            price = price,
            prevClose = prev,
            open = j.optDouble("o", price),
            high = j.optDouble("h", price),
            low = j.optDouble("l", price),
            volume = 0L,
            change = j.optDouble("d", price - prev),
            changePct = j.optDouble("dp", 0.0),
            source = "finnhub",
        )
    }

    /** 实时报价：当前价 + 前收 + 当日 OHLC */
    fun fetchRealtimeQuote(ticker: String): RealtimeQuote {
        val j = get("/quote?symbol=$ticker")
        val price = j.optDouble("c", 0.0)
        val prev = j.optDouble("pc", 0.0)
        val open = j.optDouble("o", price)
        val high = j.optDouble("h", price)
        val low = j.optDouble("l", price)
        val change = j.optDouble("d", price - prev)
        val changePct = j.optDouble("dp", 0.0)
        // Day range as a percent of previous close: high 105, low 99 and prev 100 give 6.0; prev 0
        // gives 0.
        val amplitude = if (prev != 0.0) (high - low) / prev * 100 else 0.0
        if (price == 0.0) throw Exception("No Finnhub data for $ticker")
        return RealtimeQuote(
            ticker = ticker,
            price = price,
            open = open,
            high = high,
            low = low,
            prevClose = prev,
            volume = 0L,
            change = change,
            changePct = changePct,
            amplitude = amplitude,
            marketStatus = PolygonApi.marketStatus,
        )
    }

    /** 当日分钟线（美股 04:00–20:00 ET，含盘前盘后），映射为 IntradayBar 列表 */
    @Throws(Exception::class)
    fun fetchIntraday(ticker: String): List<PolygonApi.IntradayBar> {
        // New York calendar, so 04:00 and 20:00 below are Eastern time whatever the device zone.
        val nyTZ = TimeZone.getTimeZone("America/New_York")
        val cal = Calendar.getInstance(nyTZ)
        // 跳过周末
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // Saturday steps back once and Sunday twice, both landing on Friday.
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        val openCal = (cal.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 4); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val closeCal = (cal.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }

        val from = openCal.timeInMillis / 1000
        // Unix seconds; the end is clamped to now, so a session still running is asked only up to
        // the present.
        val to = minOf(System.currentTimeMillis(), closeCal.timeInMillis) / 1000

        val j = get("/stock/candle?symbol=$ticker&resolution=1&from=$from&to=$to")

        if (j.optString("s") == "no_data") return emptyList()
        val ts = j.optJSONArray("t") ?: return emptyList()
        val closes = j.optJSONArray("c") ?: return emptyList()
        val volumes = j.optJSONArray("v")

        val openMs = openCal.timeInMillis
        return (0 until ts.length()).mapNotNull { i ->
            val epochSec = ts.getLong(i)
            // Minutes since 04:00: a bar stamped 09:30 ET gives 330.
            val minuteOffset = ((epochSec * 1000 - openMs) / 60000L).toInt()
            // 0..959 spans 04:00 through 19:59; bars outside are dropped.
            if (minuteOffset !in 0..959) return@mapNotNull null
            val price = closes.optDouble(i, 0.0)
            if (price <= 0.0) return@mapNotNull null
            PolygonApi.IntradayBar(minuteOffset, price, volumes?.optLong(i, 0L) ?: 0L)
        }
    }
}
