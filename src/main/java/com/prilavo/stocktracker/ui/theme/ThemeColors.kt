/*
 * Resolves a color resource id to its color int for the given context through ContextCompat.
 */
package com.prilavo.stocktracker.ui.theme

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ThemeColors {
    fun get(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}
