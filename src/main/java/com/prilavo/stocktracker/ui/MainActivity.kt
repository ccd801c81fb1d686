package com.prilavo.stocktracker.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.databinding.ActivityMainBinding
import com.prilavo.stocktracker.push.PushManager
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.ui.theme.ThemeSettings
import kotlin.collections.ArrayDeque

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // Lazy-init fragments, reusing any already restored by the fragment manager under their tag.
    private val watchlistFragment by lazy { supportFragmentManager.findFragmentByTag("watchlist") as? WatchlistFragment ?: WatchlistFragment() }
    private val quoteFragment by lazy { supportFragmentManager.findFragmentByTag("quote") as? QuoteFragment ?: QuoteFragment() }
    private val holdingsFragment by lazy { supportFragmentManager.findFragmentByTag("holdings") as? HoldingsFragment ?: HoldingsFragment() }
    private val tradesFragment by lazy { supportFragmentManager.findFragmentByTag("trades") as? TradesFragment ?: TradesFragment() }
    private val profileFragment by lazy { supportFragmentManager.findFragmentByTag("profile") as? ProfileFragment ?: ProfileFragment() }

    // Back-stack of visited fragments (e.g. Watchlist → Quote)
    private val navStack = ArrayDeque<Fragment>()

    // Prevent bottomNav.selectedItemId from pushing onto the navStack
    // when showFragment is called from a back operation.
    private var isGoingBack = false

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // Enabled only while navStack holds more than one entry, so one entry always remains
            // after this pop and last() cannot throw.
            navStack.removeLast()
            val prev = navStack.last()
            // Selecting the tab below re-enters showFragment through the listener; this flag stops
            // it from pushing prev again, since prev is already on top.
            isGoingBack = true
            // A fragment with no tab (-1) is popped without selecting anything.
            fragmentToNavId(prev).takeIf { it != -1 }?.let {
                binding.bottomNav.selectedItemId = it
            }
            isGoingBack = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeSettings.configureSystemBars(this)

        // Returns before binding is inflated, so everything touching binding must stay below this
        // check.
        if (!AuthManager.isLoggedIn) {
            logout()
            return
        }

        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hide ActionBar
        supportActionBar?.hide()

        onBackPressedDispatcher.addCallback(this, backCallback)

        // Apply window insets — pad containers for edge-to-edge.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding keeps content below the status bar.
            binding.fragmentContainer.setPadding(
                binding.fragmentContainer.paddingLeft,
                bars.top,
                binding.fragmentContainer.paddingRight,
                binding.fragmentContainer.paddingBottom
            )
            // Bottom nav: bottom inset padding keeps it clear of the navigation bar.
            binding.bottomNav.setPadding(
                binding.bottomNav.paddingLeft,
                binding.bottomNav.paddingTop,
                binding.bottomNav.paddingRight,
                bars.bottom
            )
            insets
        }

        // Indicator pill color resolved through ThemeColors at runtime.
        try {
            binding.bottomNav.itemActiveIndicatorColor = ColorStateList.valueOf(
                ThemeColors.get(this, R.color.tiger_orange_dim)
            )
        } catch (_: Exception) { }

        // Sync runs on every onCreate, including recreation after a configuration change. It is
        // posted so the fragments shown at start get their view model before a rejected refresh
        // can end the session (AppDatabase.get throws once signed out).
        val vm = ViewModelProvider(this, StockViewModel.Factory(AppDatabase.get(this)))[StockViewModel::class.java]
        binding.root.post {
            vm.syncTradesFromServer()
            vm.syncWatchlistFromServer()
        }

        // Let push handling know the user is logged in
        PushManager.onLogin(this)

        // Auth expiry: log the user out immediately
        vm.unauthorized.observe(this) { expired -> if (expired == true) logout() }

        // Trade error: show the message so the user understands why a trade failed
        vm.tradeError.observe(this) { msg -> if (!msg.isNullOrEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

        // Navigation setup
        binding.bottomNav.setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.nav_watchlist -> watchlistFragment
                R.id.nav_quote -> quoteFragment
                R.id.nav_holdings -> holdingsFragment
                R.id.nav_trades -> tradesFragment
                R.id.nav_profile -> profileFragment
                else -> return@setOnItemSelectedListener false
            }
            showFragment(fragment)
            true
        }

        // Restore selected tab on config change, else start on watchlist
        val id = savedInstanceState?.getInt("selected_tab", R.id.nav_watchlist) ?: R.id.nav_watchlist
        // Setting the id that is already selected does not reach the selection listener, so in
        // that case a fragment is shown directly.
        if (id != binding.bottomNav.selectedItemId) {
            binding.bottomNav.selectedItemId = id
        } else {
            showFragment(watchlistFragment)
        }

        // Open the quote tab for a ticker passed in the launching intent
        if (savedInstanceState == null) {
            // Only on a fresh start, so recreation does not navigate to the ticker again.
            intent.getStringExtra("ticker")?.let { ticker ->
                navigateToQuote(ticker)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Guarded because an early logout in onCreate leaves binding uninitialized.
        if (::binding.isInitialized) outState.putInt("selected_tab", binding.bottomNav.selectedItemId)
        super.onSaveInstanceState(outState)
    }

    fun navigateToQuote(ticker: String) {
        // Set before switching tabs so the quote fragment has the ticker when it is shown.
        quoteFragment.pendingTicker = ticker
        binding.bottomNav.selectedItemId = R.id.nav_quote
    }

    private fun showFragment(fragment: Fragment) {
        // Identity comparison: the same instance re-selected is not pushed twice. Example:
        // [Watchlist, Quote, Holdings] then Quote gives [Watchlist, Quote].
        if (!isGoingBack && navStack.lastOrNull() !== fragment) {
            val idx = navStack.indexOfLast { it === fragment }
            if (idx >= 0) {
                // Returning to a fragment that's already in the stack:
                // truncate back to it so we don't build an infinite A→B→A loop.
                while (navStack.size > idx + 1) navStack.removeLast()
            } else {
                navStack.addLast(fragment)
            }
        }
        // With a single entry the callback is off and back falls through to the default behaviour.
        backCallback.isEnabled = navStack.size > 1

        val tag = when (fragment) {
            is WatchlistFragment -> "watchlist"
            is QuoteFragment -> "quote"
            is HoldingsFragment -> "holdings"
            is TradesFragment -> "trades"
            is ProfileFragment -> "profile"
            else -> fragment::class.java.name
        }
        // The tag is what the lazy properties look up, so a restored fragment is reused instead of
        // duplicated.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
    }

    /**
     * Reading these lazy properties creates any fragment not yet built.
     */
    private fun fragmentToNavId(fragment: Fragment): Int = when (fragment) {
        watchlistFragment -> R.id.nav_watchlist
        quoteFragment -> R.id.nav_quote
        holdingsFragment -> R.id.nav_holdings
        tradesFragment -> R.id.nav_trades
        profileFragment -> R.id.nav_profile
        else -> -1
    }

    fun logout() {
        AuthManager.clear()
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // Clearing the task stops back from returning to this activity after logout.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
