/*
 * Applies app-wide setup as soon as the process starts, running the init calls in a fixed order.
 * It then starts a one-off background fetch of the pay configuration that nothing waits on.
 */
package com.prilavo.stocktracker

import android.app.Application

import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.push.PushManager
import com.prilavo.stocktracker.ui.theme.ThemeSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StockTrackerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ThemeSettings.apply(this)
        AuthManager.init(this)
        AppConfig.init(this)
        PushManager.init(this)
        // 启动时静默拉取一次充值配置；失败被忽略，App 可继续使用
        CoroutineScope(Dispatchers.IO).launch {
            // The scope is neither stored nor cancelled. runCatching keeps an exception from
            // reaching it, where an uncaught one would crash the process.
            runCatching { BackendApi.fetchPayConfig() }
        }
    }
}
