/*
 * Pairs each selectable theme with the AppCompat night mode it sets and the string resource used
 * as its label.
 */
package com.prilavo.stocktracker.ui.theme

import androidx.appcompat.app.AppCompatDelegate
import com.prilavo.stocktracker.R

enum class AppTheme(val nightMode: Int, val label: Int) {
    DARK(AppCompatDelegate.MODE_NIGHT_YES, R.string.theme_dark),
    LIGHT(AppCompatDelegate.MODE_NIGHT_NO, R.string.theme_light),
    SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.theme_system)
}
