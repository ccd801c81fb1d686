package com.prilavo.stocktracker

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.prilavo.stocktracker.TestBackend.waitUntil
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.CandleFetchTime
import com.prilavo.stocktracker.data.CandleRepository
import com.prilavo.stocktracker.data.DividendEntity
import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.data.WatchlistEntity
import com.prilavo.stocktracker.data.toCandle
import com.prilavo.stocktracker.data.toEntity
import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.ui.CandleChartView
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.QuoteFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sun.misc.Unsafe

/** The per-user local store, and CandleRepository's cache rules. */
@RunWith(RobolectricTestRunner::class)
class StoreTest : BackendTest() {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun historyFetches() = Regex("\"GET /history/AAPL\\?").findAll(TestBackend.log.readText()).count()

    /** Runs [block] while PolygonApi's HTTP client answers every request with an empty list. */
    private fun <T> withEmptyAnswers(block: suspend () -> T): T {
        val field = PolygonApi::class.java.getDeclaredField("client")
        // theUnsafe is read through reflection; staticFieldBase and staticFieldOffset then locate
        // the static client slot, so it can be read and written directly.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val real = unsafe.getObject(base, offset) as OkHttpClient
        // newBuilder keeps the real client's settings. The added interceptor never calls
        // chain.proceed, so no request leaves the test, and every answer is 200 with the body [].
        unsafe.putObject(base, offset, real.newBuilder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("[]".toResponseBody()).build()
        }.build())
        // finally puts the real client back even when block throws, so later tests fetch normally.
        return try { runBlocking { block() } } finally { unsafe.putObject(base, offset, real) }
    }

    @Test
    fun oneDatabasePerUserKeepsDataApart() {
        val a = TestBackend.signUp()
        val dbA = AppDatabase.get(ctx)
        runBlocking { dbA.watchlistDao().insert(WatchlistEntity("AAPL")) }
        // A second get for the same user hands back the same instance.
        assertSame(dbA, AppDatabase.get(ctx))
        val b = TestBackend.signUp()
        val dbB = AppDatabase.get(ctx)
        assertNotSame(dbA, dbB)
        // The file name carries 16 hex characters and the user id: for user 7 it is stocktracker_,
        // the 16 characters, then _user_7.db.
        assertTrue(dbA.openHelper.databaseName!!.matches(Regex("stocktracker_[0-9a-f]{16}_user_${a.userId}\\.db")))
        assertTrue(dbB.openHelper.databaseName!!.matches(Regex("stocktracker_[0-9a-f]{16}_user_${b.userId}\\.db")))
        // B's new database doesn't see the AAPL row A inserted, while A's database still holds it.
        assertTrue(runBlocking { dbB.watchlistDao().allWatchlist().first() }.isEmpty())
        assertEquals(listOf("AAPL"), runBlocking { dbA.watchlistDao().allWatchlist().first() }.map { it.ticker })
    }

    @Test
    fun candlesCachedOneHourAndEmptyFetchKeepsStore() = runBlocking {
        TestBackend.signUp()
        val db = AppDatabase.get(ctx)
        val dao = db.candleDao()
        val seeded = listOf(Candle("2000-01-03", 1.0, 2.0, 0.5, 1.5, 10))
        val hourAgo = System.currentTimeMillis() - 3_600_000L
        // replaceCandles stores the candles together with their fetch time. That time lies one
        // minute inside the hour, so the next read counts as cached.
        dao.replaceCandles("AAPL", seeded.map { it.toEntity("AAPL") }, hourAgo + 60_000)
        val fetches = historyFetches()
        assertEquals(seeded, CandleRepository.getHistory("AAPL", db)) // 59 min old: the cache, no fetch
        assertEquals(fetches, historyFetches())

        dao.setFetchTime(CandleFetchTime("AAPL", hourAgo - 60_000)) // 61 min old: fetched and stored
        val fresh = CandleRepository.getHistory("AAPL", db)
        assertEquals(fetches + 1, historyFetches())
        // More than one candle shows the fetched data replaced the single seeded candle.
        assertTrue(fresh.size > 1)
        assertEquals(fresh, dao.getCandles("AAPL").map { it.toCandle() })
        // The cache is valid right after the fetch because the stored fetch time was renewed.
        assertTrue(CandleRepository.isCacheValid("AAPL", db))

        // An empty fetch is handed back as is; the stored candles and their fetch time stay.
        dao.setFetchTime(CandleFetchTime("AAPL", hourAgo - 60_000))
        assertTrue(withEmptyAnswers { CandleRepository.getHistory("AAPL", db) }.isEmpty())
        assertEquals(fresh, dao.getCandles("AAPL").map { it.toCandle() })
        // The fetch time is still 61 minutes old, so the next call would fetch again.
        assertEquals(hourAgo - 60_000, dao.getFetchTime("AAPL")!!.fetchedAt)
    }

    @Test
    fun cachedDividendsReachTheChart() {
        TestBackend.signUp()
        val cached = DividendEntity("TSLA", "2024-06-03", "2024-06-10", 0.5, 4)
        runBlocking { AppDatabase.get(ctx).dividendDao().insertAll(listOf(cached)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToQuote("TSLA")
        // The cached entity maps field by field onto CandleChartView.Dividend; the loop waits
        // until the quote screen has loaded it from the database.
        waitUntil {
            (activity.supportFragmentManager.findFragmentByTag("quote") as? QuoteFragment)?._b?.candleChart?.dividends ==
                listOf(CandleChartView.Dividend("2024-06-03", "2024-06-10", 0.5, 4))
        }
    }
}
