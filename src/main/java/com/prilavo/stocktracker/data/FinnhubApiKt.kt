@file:JvmName("FinnhubApiKt")

package com.prilavo.stocktracker.data

/**
 * This is the same prefix that get() writes inline.
 */
private const val BASE = "https://finnhub.io/api/v1"
