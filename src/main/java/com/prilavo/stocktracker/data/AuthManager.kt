/*
 * Stores the signed-in user's tokens and profile in a private SharedPreferences file and
 * coordinates access-token refresh across threads. Each property reads or writes one key on its
 * own, while save writes every key in one edit and clear wipes the file and tells PushManager.
 * sessionVersion goes up whenever the session's identity changes: a new user, a login from a
 * logged-out state, or clear. refreshIfNeeded records that version before refreshing and drops a
 * result that arrives after a logout or user switch.
 */
package com.prilavo.stocktracker.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.prilavo.stocktracker.push.PushManager

/**
 * Simple token store backed by SharedPreferences.
 * Call [init] once before using any other member.
 */
object AuthManager {
    private const val PREF_NAME = "auth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_UNAME = "username"
    private const val KEY_EMAIL = "email"
    private const val KEY_CREATED_AT = "created_at"
    private const val KEY_TIER = "member_tier"
    private const val KEY_EXPIRES_AT = "pro_expires_at"

    /**
     * Reading any property before init has run throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    // Bumped whenever the signed-in session changes, so a refresh started for an older session is discarded.
    @Volatile
    var sessionVersion = 0L
        private set
    private val refreshLock = Any()

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(v) = prefs.edit { putString(KEY_ACCESS, v) }

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(v) = prefs.edit { putString(KEY_REFRESH, v) }

    /**
     * -1 means no user is stored, and isLoggedIn requires a value above zero.
     */
    var userId: Int
        get() = prefs.getInt(KEY_USER_ID, -1)
        set(v) = prefs.edit { putInt(KEY_USER_ID, v) }

    var username: String
        get() = prefs.getString(KEY_UNAME, "") ?: ""
        set(v) = prefs.edit { putString(KEY_UNAME, v) }

    var email: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(v) = prefs.edit { putString(KEY_EMAIL, v) }

    var createdAt: String
        get() = prefs.getString(KEY_CREATED_AT, "") ?: ""
        set(v) = prefs.edit { putString(KEY_CREATED_AT, v) }

    var tier: String
        get() = prefs.getString(KEY_TIER, "free") ?: "free"
        set(v) = prefs.edit { putString(KEY_TIER, v) }

    /**
     * 0 means no expiry. With tier "pro", a value of 0 counts as pro forever, and any past
     * timestamp counts as not pro.
     */
    var proExpiresAt: Long
        get() = prefs.getLong(KEY_EXPIRES_AT, 0L)
        set(v) = prefs.edit { putLong(KEY_EXPIRES_AT, v) }

    val isPro: Boolean
        get() = tier == "pro" &&
            (proExpiresAt == 0L || proExpiresAt > System.currentTimeMillis())

    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank() && userId > 0

    @Synchronized
    fun save(
        accessToken: String,
        refreshToken: String,
        userId: Int,
        username: String,
        email: String = "",
        tier: String = "free",
        proExpiresAt: Long = 0L,
        createdAt: String = "",
    ) {
        // Refreshing the same logged-in user, for example user 7 saved again as user 7, keeps the
        // version. Callers waiting with the old expectedVersion therefore still match.
        if (this.userId != userId || !isLoggedIn) sessionVersion += 1L
        prefs.edit {
            putString(KEY_ACCESS, accessToken)
            putString(KEY_REFRESH, refreshToken)
            putInt(KEY_USER_ID, userId)
            putString(KEY_UNAME, username)
            putString(KEY_EMAIL, email)
            putString(KEY_TIER, tier)
            putLong(KEY_EXPIRES_AT, proExpiresAt)
            putString(KEY_CREATED_AT, createdAt)
        }
    }

    /**
     * Writes the two values as separate commits through the setters and leaves sessionVersion
     * unchanged.
     */
    fun saveMembership(tier: String, expiresAt: Long) {
        this.tier = tier
        this.proExpiresAt = expiresAt
    }

    @Synchronized
    fun clear() {
        // The token is read before the wipe so that PushManager receives the ending session's
        // token.
        val oldToken = accessToken
        sessionVersion += 1L
        prefs.edit { clear() }
        PushManager.onLogout(oldToken)
    }

    fun refreshIfNeeded(
        failedToken: String? = accessToken,
        expectedVersion: Long = sessionVersion,
        refresh: (String) -> BackendApi.AuthResult = BackendApi::refreshToken,
    ): Boolean = synchronized(refreshLock) {
        val rt = synchronized(this) {
            if (sessionVersion != expectedVersion || !isLoggedIn) return@refreshIfNeeded false
            // A different token means another caller has already refreshed. True tells this caller
            // to retry without a second refresh.
            if (accessToken != failedToken) return@refreshIfNeeded true
            refreshToken ?: return@refreshIfNeeded false
        }
        try {
            val result = refresh(rt)
            synchronized(this) {
                // Checked again because clear or a new login may have run while refresh was
                // outside the object lock.
                if (sessionVersion != expectedVersion) return@refreshIfNeeded false
                save(
                    result.accessToken,
                    result.refreshToken,
                    result.userId,
                    result.username,
                    result.email,
                    result.tier,
                    result.proExpiresAt,
                    result.createdAt,
                )
            }
            true
        } catch (e: Exception) {
            // Only an "UNAUTHORIZED" failure ends the session. Other exceptions reach the caller
            // and keep the stored tokens.
            if (e.message != "UNAUTHORIZED") throw e
            // The version guard stops a newer session from being wiped.
            synchronized(this) { if (sessionVersion == expectedVersion) clear() }
            false
        }
    }

}
