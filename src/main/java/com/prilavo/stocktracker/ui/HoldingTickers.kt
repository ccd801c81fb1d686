package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.utils.HoldingsCalc
import kotlinx.coroutines.flow.first

/** 只取持仓 ticker 列表（由本地交易表即时计算） */
internal suspend fun StockViewModel.holdingTickers(): List<String> {
    // Worked out from the stored trades, since vm.holdings only has a value while something
    // observes it (the quote tab). Nothing is fetched here.
    return HoldingsCalc.compute(db.tradeDao().allTrades().first()).keys.toList()
}
