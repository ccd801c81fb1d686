package com.prilavo.stocktracker

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.prilavo.stocktracker.TestBackend.texts
import com.prilavo.stocktracker.TestBackend.views
import com.prilavo.stocktracker.TestBackend.waitUntil
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.QuoteFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The price-alert sheet opened from the quote screen. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest : BackendTest() {
    private fun posts() = Regex("\"POST /alerts ").findAll(TestBackend.log.readText()).count()

    @Test
    fun listCreateRefuseAndDelete() {
        TestBackend.signUp()
        BackendApi.createAlert("AAPL", "above", 99999.0)
        val other = BackendApi.createAlert("TSLA", "below", 1.0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToQuote("AAPL")
        val quote = { activity.supportFragmentManager.findFragmentByTag("quote") as? QuoteFragment }
        waitUntil { quote()?._b != null }
        quote()!!.b.btnAlert.performClick()
        waitUntil { quote()!!.childFragmentManager.findFragmentByTag("alerts")?.view != null }
        val root = quote()!!.childFragmentManager.findFragmentByTag("alerts")!!.requireView()
        waitUntil { "价格高于 \$99999.00" in texts(root) }
        assertEquals("生效中", texts(root)[texts(root).indexOf("价格高于 \$99999.00") + 1])
        assertFalse(texts(root).any { it.endsWith("\$1.00") })

        val et = views(root).filterIsInstance<EditText>().single()
        fun tap(label: String) = views(root).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
        val sent = posts()
        for (bad in listOf("", "0", "-5")) {
            et.setText(bad)
            tap("添加")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("请输入有效的目标价格", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        assertEquals(sent, posts())

        tap("价格低于")
        et.setText("1.5")
        tap("添加")
        waitUntil { "价格低于 \$1.50" in texts(root) }
        val created = BackendApi.fetchAlerts().single { it.ticker == "AAPL" && it.threshold == 1.5 }
        assertEquals("below", created.condition)

        tap("删除") // the first row: the kept alert
        waitUntil { "价格高于 \$99999.00" !in texts(root) }
        assertEquals(listOf(other.id, created.id), BackendApi.fetchAlerts().map { it.id }.sorted())
    }
}
