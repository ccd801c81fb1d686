/*
 * Four trading-session states: before open, open, after hours, closed.
 */
package com.prilavo.stocktracker.data

enum class MarketStatus { PRE_MARKET, OPEN, AFTER_HOURS, CLOSED }
