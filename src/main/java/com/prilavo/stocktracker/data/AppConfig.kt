/*
 * Keeps pay-related settings in a private SharedPreferences file. Each property reads and writes
 * its own key directly and falls back to a built-in default when the key is absent. init must run
 * before any property is used, because prefs is lateinit.
 */
package com.prilavo.stocktracker.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 充值相关配置，保存在本地 SharedPreferences 供 UI 直接读取。
 */
object AppConfig {
    private const val PREF_NAME = "app_config"
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * An empty string means no ID has been stored yet. The elvis operator guards against the
     * nullable platform return of getString.
     */
    var alipayAppId: String
        get() = prefs.getString("alipay_app_id", "") ?: ""
        set(v) { prefs.edit().putString("alipay_app_id", v).apply() }

    var wechatAppId: String
        get() = prefs.getString("wechat_app_id", "") ?: ""
        set(v) { prefs.edit().putString("wechat_app_id", v).apply() }

    // 免费额度
    var freeWatchlistLimit: Int
        get() = prefs.getInt("free_watchlist_limit", 5)
        set(v) { prefs.edit().putInt("free_watchlist_limit", v).apply() }
    var freeTradesLimit: Int
        get() = prefs.getInt("free_trades_limit", 20)
        set(v) { prefs.edit().putInt("free_trades_limit", v).apply() }

    // 充值套餐价格
    var monthlyPrice: String
        get() = prefs.getString("monthly_price", "18") ?: "18"
        set(v) { prefs.edit().putString("monthly_price", v).apply() }
    var yearlyPrice: String
        get() = prefs.getString("yearly_price", "128") ?: "128"
        set(v) { prefs.edit().putString("yearly_price", v).apply() }
    var yearlyOriginal: String
        get() = prefs.getString("yearly_original", "216") ?: "216"
        set(v) { prefs.edit().putString("yearly_original", v).apply() }

}
