/*
 * Keeps per-user trade fees and one global cost method in a single private SharedPreferences file.
 * Each getter opens that file, reads a stored string and converts it, and each setter writes
 * strings back with apply. Fee keys carry the user id as a suffix, while the cost method key is
 * shared by all users.
 */
package com.prilavo.stocktracker.utils

import android.content.Context

/** SharedPreferences 封装 */
object UserPrefs {

    private const val PREF_FILE = "stocktracker_prefs"
    private const val KEY_COST = "cost_method"

    /**
     * Missing keys fall back to "0" and so read as 0.0; user 7, for example, reads "commission_7"
     * and "platform_fee_7".
     */
    fun getTradeFees(ctx: Context, userId: Int): TradeFees {
        val p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        return TradeFees(
            commission = p.getString("commission_$userId", "0")!!.toDouble(),
            platformFee = p.getString("platform_fee_$userId", "0")!!.toDouble()
        )
    }

    /**
     * apply writes to disk in the background, but later reads in this process see the new values
     * at once.
     */
    fun setTradeFees(ctx: Context, userId: Int, commission: Double, platformFee: Double) {
        val p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        p.edit()
            .putString("commission_$userId", commission.toString())
            .putString("platform_fee_$userId", platformFee.toString())
            .apply()
    }

    /**
     * A missing or unrecognised stored name makes valueOf throw, so the catch returns DILUTED.
     */
    fun getCostMethod(ctx: Context): CostMethod {
        val p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        return try {
            CostMethod.valueOf(p.getString(KEY_COST, CostMethod.DILUTED.name)!!)
        } catch (_: Throwable) {
            CostMethod.DILUTED
        }
    }

    fun setCostMethod(ctx: Context, method: CostMethod) {
        val p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        p.edit().putString(KEY_COST, method.name).apply()
    }

    data class TradeFees(
        val commission: Double = 0.0,
        val platformFee: Double = 0.0
    )
}
