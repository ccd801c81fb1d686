/*
 * Stores the chosen AppTheme by enum name in a private preferences file and pushes its night mode
 * to AppCompat. selected reads it back and falls back to DARK when the name is missing or unknown.
 * apply re-applies the stored choice, and select saves and applies a new one. configureSystemBars
 * matches status and navigation bar icon contrast to the activity's current night configuration.
 */
package com.prilavo.stocktracker.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat

object ThemeSettings {
    private const val FILE = "appearance"
    private const val KEY = "theme"

    fun selected(context: Context): AppTheme {
        val name = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, AppTheme.DARK.name)
        return AppTheme.entries.firstOrNull { it.name == name } ?: AppTheme.DARK
    }

    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(selected(context).nightMode)
    }

    fun select(context: Context, theme: AppTheme) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, theme.name).apply()
        AppCompatDelegate.setDefaultNightMode(theme.nightMode)
    }

    fun configureSystemBars(activity: Activity) {
        // Only the night bits of uiMode are kept, so any value other than UI_MODE_NIGHT_YES counts
        // as light.
        val night = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDark = night == Configuration.UI_MODE_NIGHT_YES
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }
}
