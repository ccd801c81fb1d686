package com.prilavo.stocktracker.ui

/** 只取持仓 ticker 列表（从内存快照） */
internal suspend fun StockViewModel.holdingTickers(): List<String> {
    // Returns an empty list when holdings is null. Nothing is fetched here.
    return holdings.value?.keys?.toList() ?: emptyList()
}
