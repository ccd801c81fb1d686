/*
 * Cost-basis rule HoldingsCalc.compute applies to each ticker's trades.
 */
package com.prilavo.stocktracker.utils

enum class CostMethod { AVERAGE, FIFO, DILUTED }
