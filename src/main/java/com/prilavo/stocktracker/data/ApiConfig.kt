package com.prilavo.stocktracker.data

object ApiConfig {
    // 改成你的后端地址（不带末尾斜杠）
    const val BACKEND_URL = "http://203.0.113.10:8000"

    const val FINNHUB_KEY = ""
    const val POLYGON_KEY = ""
}
