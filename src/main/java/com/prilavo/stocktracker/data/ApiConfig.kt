/*
 * Exposes the backend address and third-party API keys taken from build-time values; a JVM system
 * property can override only the address.
 */
package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.BuildConfig

object ApiConfig {
    // 后端地址（不带末尾斜杠）：JVM 系统属性 backend.url 优先，否则用 BuildConfig.BACKEND_URL
    val BACKEND_URL: String = System.getProperty("backend.url") ?: BuildConfig.BACKEND_URL

    const val FINNHUB_KEY = BuildConfig.FINNHUB_KEY
    const val POLYGON_KEY = BuildConfig.POLYGON_KEY
}
