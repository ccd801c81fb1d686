package com.prilavo.stocktracker

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.AddTradeDialog
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.MembershipDialog
import com.prilavo.stocktracker.ui.TradesFragment
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The trades tab (list, add, edit, delete, free limit) and the tax report export. */
@RunWith(RobolectricTestRunner::class)
class TradesTest : BackendTest() {
    private fun tradesTab(): Pair<MainActivity, TradesFragment> {
        val a = Portfolio.openTab(R.id.nav_trades)
        return a to a.supportFragmentManager.findFragmentByTag("trades") as TradesFragment
    }

    private fun View.set(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)
    /**
     * tap idles after the click so that work posted by the click runs before the next check.
     */
    private fun View.tap(id: Int) { findViewById<View>(id)!!.performClick(); Portfolio.idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Taps the add button and returns the dialog's view. */
    private fun openAdd(a: MainActivity, f: TradesFragment): View {
        // A shown dialog fragment is added by a transaction on the main looper, so the lookup
        // waits until after idling.
        a.findViewById<View>(R.id.fab_add)!!.performClick()
        Portfolio.idle()
        return (f.childFragmentManager.findFragmentByTag("add") as AddTradeDialog).requireView()
    }

    /** Native graphics, so that text wraps as on a device when a group is measured for opening. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addEditDeleteTradesGroupedByTicker() {
        TestBackend.signUp()
        Portfolio.trades("BUY MSFT 2024-02-01 300 2")
        val (a, f) = tradesTab()
        val list = a.findViewById<ViewGroup>(R.id.trade_list)!!
        // Each group is two children, a header and a body, so one MSFT trade gives two.
        TestBackend.waitUntil { list.childCount == 2 }

        val d = openAdd(a, f)
        d.set(R.id.et_ticker, "aap")
        // Moves the main looper's clock 350 ms forward so that delayed work posted by typing runs
        // before the test waits for suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        val suggestions = d.findViewById<ViewGroup>(R.id.suggestion_list)!!
        TestBackend.waitUntil { suggestions.childCount > 0 }
        // Typing lowercase "aap" and tapping the first suggestion fills in AAPL.
        suggestions.getChildAt(0).performClick()
        assertEquals("AAPL", d.text(R.id.et_ticker))
        d.tap(R.id.tv_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so month 2 is March, as the 2024-03-15 check shows.
            updateDate(2024, 2, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Portfolio.idle()
        assertEquals("2024-03-15", d.text(R.id.tv_date))
        d.set(R.id.et_price, "100"); d.set(R.id.et_shares, "10")
        d.set(R.id.et_commission, "1.5"); d.set(R.id.et_platform_fee, "0.5")
        d.tap(R.id.btn_confirm)
        // Four children: the AAPL group comes first and MSFT second.
        TestBackend.waitUntil { list.childCount == 4 }
        val saved = BackendApi.fetchTrades().single { it.ticker == "AAPL" }
        assertEquals(listOf("BUY", "2024-03-15", 100.0, 10.0, 1.5, 0.5),
            listOf(saved.side, saved.date, saved.price, saved.shares, saved.commission, saved.platformFee))
        // the fees are remembered for this user's next trade
        openAdd(a, f).let { assertEquals(listOf("1.5", "0.5"), listOf(it.text(R.id.et_commission), it.text(R.id.et_platform_fee))); it.tap(R.id.btn_cancel) }

        // groups by ticker, collapsed; a header opens its group; the toggle closes, then opens all
        assertTrue(TestBackend.texts(list.getChildAt(0)).containsAll(listOf("AAPL", "1 笔", "净买入 -$1000.00")))
        // Children alternate header and body, so indices 1 and 3 are the AAPL and MSFT bodies.
        assertEquals(listOf(View.GONE, View.GONE), listOf(list.getChildAt(1).visibility, list.getChildAt(3).visibility))
        list.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, list.getChildAt(1).visibility)
        // 300 ms of looper time lets delayed opening work finish before the heights are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        list.getChildAt(1).let { body ->
            val shown = body.height
            // Remeasuring at the shown width with unbounded height gives the full content height.
            // Equal heights mean the opened body isn't cut off.
            body.measure(View.MeasureSpec.makeMeasureSpec(body.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            assertEquals(body.measuredHeight, shown)
        }
        assertTrue(TestBackend.texts(list.getChildAt(1)).containsAll(listOf("100.00 × 10 股", "2024-03-15")))
        val toggle = a.findViewById<TextView>(R.id.btn_toggle_all)!!
        // With a group open, the toggle offers to collapse all. One tap hides both bodies and
        // changes the label, and a second tap opens both.
        assertEquals("全部折叠", toggle.text.toString())
        toggle.performClick()
        assertEquals(listOf(View.GONE, View.GONE, "全部展开"), listOf(list.getChildAt(1).visibility, list.getChildAt(3).visibility, toggle.text))
        toggle.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(list.getChildAt(1).visibility, list.getChildAt(3).visibility))

        // edit: tap the row, change the price
        (list.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        Portfolio.idle()
        // The edit dialog is found by its tag "edit" on the activity's fragment manager, not on
        // the fragment's child manager that holds "add".
        val edit = (a.supportFragmentManager.findFragmentByTag("edit") as AddTradeDialog).requireView()
        edit.set(R.id.et_price, "120")
        edit.tap(R.id.btn_confirm)
        // Waiting on the list text shows that the list reloaded after the server accepted the new
        // price.
        TestBackend.waitUntil { TestBackend.texts(list).contains("120.00 × 10 股") }
        assertEquals(120.0, BackendApi.fetchTrades().single { it.ticker == "AAPL" }.price, 0.0)

        // delete
        TestBackend.views(list.getChildAt(1)).filterIsInstance<TextView>().single { it.text == "删除" }.performClick()
        // Back to two children: only MSFT's group remains.
        TestBackend.waitUntil { list.childCount == 2 }
        assertEquals(listOf("MSFT"), BackendApi.fetchTrades().map { it.ticker })
    }

    @Test
    fun addTradeDialogClosesWhenAndroidRecreatesTheScreen() {
        TestBackend.signUp()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().findViewById<View>(R.id.nav_trades)!!.performClick()
        Portfolio.idle()
        openAdd(c.get(), c.get().supportFragmentManager.findFragmentByTag("trades") as TradesFragment)
        // recreate destroys and rebuilds the activity, so the trades fragment is looked up again
        // and its new child manager must hold no add dialog.
        c.recreate()
        Portfolio.idle()
        val trades = c.get().supportFragmentManager.findFragmentByTag("trades") as TradesFragment
        assertNull(trades.childFragmentManager.findFragmentByTag("add"))
    }

    @Test
    fun freeUserAtTheTradeLimitGetsTheMembershipDialog() {
        TestBackend.signUp()
        // Seeds exactly freeTradesLimit trades, so the next add would go over the free limit.
        Portfolio.trades(*Array(AppConfig.freeTradesLimit) { "BUY AAPL 2024-03-01 100 1" })
        val (a, f) = tradesTab()
        a.findViewById<View>(R.id.fab_add)!!.performClick()
        Portfolio.idle()
        assertTrue(f.childFragmentManager.findFragmentByTag("membership") is MembershipDialog)
        // At the limit, the add button opens the membership dialog instead of the form.
        assertNull(f.childFragmentManager.findFragmentByTag("add"))
    }

    @Test
    fun addTradeFormRefusesIncompleteInputAndSendsNothing() {
        TestBackend.signUp()
        val (a, f) = tradesTab()
        val d = openAdd(a, f)
        val incomplete = "请填写完整的交易信息"
        // Price 0, a non-numeric price, shares of -1 or empty shares, and an empty ticker all get
        // the incomplete message. A negative, non-numeric, Infinity or NaN fee gets the fee
        // message.
        val badFee = "佣金和平台费须为非负金额"
        // Each row gives the ticker, price, shares, commission and platform fee, then the expected
        // toast.
        listOf(
            listOf("", "100", "10", "0", "0", incomplete),
            listOf("AAPL", "abc", "10", "0", "0", incomplete),
            listOf("AAPL", "0", "10", "0", "0", incomplete),
            listOf("AAPL", "100", "-1", "0", "0", incomplete),
            listOf("AAPL", "100", "", "0", "0", incomplete),
            listOf("AAPL", "100", "10", "-1", "0", badFee),
            listOf("AAPL", "100", "10", "0", "x", badFee),
            listOf("AAPL", "100", "10", "Infinity", "0", badFee),
            listOf("AAPL", "100", "10", "0", "NaN", badFee),
        ).forEach { c ->
            listOf(R.id.et_ticker, R.id.et_price, R.id.et_shares, R.id.et_commission, R.id.et_platform_fee)
                .forEachIndexed { k, id -> d.set(id, c[k]) }
            val before = ShadowToast.shownToastCount()
            d.tap(R.id.btn_confirm)
            // Each tap shows exactly one new toast. The row is the assertion message, so a failing
            // case names itself.
            assertEquals(c.toString(), listOf(before + 1, c[5]), listOf(ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast()))
            // The form stays open after each refusal.
            assertTrue(c.toString(), f.childFragmentManager.findFragmentByTag("add")!!.isAdded)
        }
        Thread.sleep(300)
        Portfolio.idle()
        assertEquals(emptyList<Any>(), BackendApi.fetchTrades())
    }

    @Test
    fun taxReportIsSharedAsCsvThroughAChooser() {
        TestBackend.signUp()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The buy is last year and the sell this year. Selling 4 of 10 gives a cost of 4 × 100
        // plus 4/10 of the fee of 1, which is 400.40; income 600.00; gain 199.60.
        Portfolio.trades("BUY AAPL ${year - 1}-06-03 100 10 1", "SELL AAPL $year-01-02 150 4")
        val (a, _) = tradesTab()
        a.findViewById<View>(R.id.btn_export_tax)!!.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The year picker lists the current year first.
        assertEquals("$year", shadowOf(picker).items[0].toString())
        shadowOf(picker).clickOnItem(0)
        // Export finishes in the background; peekNextStartedActivity doesn't consume the intent,
        // so nextStartedActivity can then take it.
        TestBackend.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The CSV is served as a content URI under the app's FileProvider authority, the package
        // name plus .fileprovider.
        assertEquals(listOf(Intent.ACTION_SEND, "text/csv", "content", "${a.packageName}.fileprovider"),
            listOf(send.action, send.type, uri.scheme, uri.authority))
        // FIFO lot of 10 bought at 100 with a fee of 1: four sold at 150. The stream is left open:
        // closing a ParcelFileDescriptor under Robolectric needs java.io opened to it.
        assertEquals(listOf(
            "卖出日期,股票代码,股数,买入日期,买入价,卖出价,成本,收入,盈亏",
            "$year-01-02,AAPL,4.0000,${year - 1}-06-03,100.0000,150.0000,400.40,600.00,199.60",
        ), a.contentResolver.openInputStream(uri)!!.reader().readText().lines().dropLast(1))
    }

    @Test
    fun csvRoundsSharesAndPricesToFourAndMoneyToTwoDecimals() {
        // A device whose decimal mark is a comma still gets one field per column.
        val locale = Locale.getDefault()
        // The German locale writes a comma as the decimal mark, so numbers formatted with the
        // default locale would split across columns.
        Locale.setDefault(Locale.GERMANY)
        // finally restores the default locale even if buildCsv throws.
        val csv = try { TradesFragment().buildCsv(listOf(
            BackendApi.TaxRecord("2025-03-03", "MSFT", 2.5, "2024-01-02", 10.0, 12.34567, 25.004, 30.864175, 5.86),
            BackendApi.TaxRecord("2025-01-02", "AAPL", 1.0, "2024-05-06", 200.0, 150.0, 200.0, 150.0, -50.0),
        )) } finally { Locale.setDefault(locale) }
        // Rounding: 12.34567 becomes 12.3457 at four places, 25.004 becomes 25.00 and 30.864175
        // becomes 30.86 at two. dropLast(1) removes the empty string after the trailing newline.
        assertEquals(listOf(
            "卖出日期,股票代码,股数,买入日期,买入价,卖出价,成本,收入,盈亏",
            "2025-03-03,MSFT,2.5000,2024-01-02,10.0000,12.3457,25.00,30.86,5.86",
            "2025-01-02,AAPL,1.0000,2024-05-06,200.0000,150.0000,200.00,150.00,-50.00",
        ), csv.lines().dropLast(1))
    }
}
