package com.prilavo.stocktracker.utils

import java.util.Locale

/**
 * Locale.US keeps a dot decimal separator whatever the device locale.
 */
fun Double.fmt2(): String = "%.2f".format(Locale.US, this)

fun Double.fmt1(): String = "%.1f".format(Locale.US, this)

fun Double.fmtPct(): String = "%+.2f%%".format(Locale.US, this)

fun Double.fmtChg(): String =
    (if (this >= 0) "+" else "") + fmt2()
