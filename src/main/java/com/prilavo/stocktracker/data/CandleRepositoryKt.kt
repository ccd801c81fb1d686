@file:JvmName("CandleRepositoryKt")

package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.model.Candle

private const val CACHE_TTL_MS = 3_600_000L // 1 小时内复用缓存

/**
 * Both mappings pass fields by position, so their order must match the constructors.
 */
fun CandleEntity.toCandle() = Candle(date, open, high, low, close, volume)
fun Candle.toEntity(ticker: String) = CandleEntity(ticker, date, open, high, low, close, volume)
