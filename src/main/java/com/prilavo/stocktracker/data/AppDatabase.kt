/*
 * Declares the Room schema, now at version 6, and hands out one database instance per logged-in
 * user. get reads AuthManager, so AuthManager must be initialized first. The file name combines a
 * backend hash with the user id. Upgrades from versions 3, 4 and 5 go through the three listed
 * migrations.
 */
package com.prilavo.stocktracker.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.prilavo.stocktracker.model.Trade

import java.security.MessageDigest

@Database(
    entities = [Trade::class, WatchlistEntity::class, CandleEntity::class, CandleFetchTime::class, DividendEntity::class],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tradeDao(): TradeDao
    abstract fun watchlistDao(): WatchlistDao
    abstract fun candleDao(): CandleDao
    abstract fun dividendDao(): DividendDao

    companion object {
        /**
         * Keyed by user id. Entries are never removed here, so instances for earlier users stay in
         * the map after a user switch.
         */
        private val instances = mutableMapOf<Int, AppDatabase>()

        // 标识当前连接的后端 —— 换后端地址即生成新库名，拿不到旧库数据
        private val backendId: String = MessageDigest.getInstance("SHA-256")
            .digest(ApiConfig.BACKEND_URL.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows need a default for a NOT NULL column, so each one gets '默认'.
                db.execSQL("ALTER TABLE watchlist ADD COLUMN groupName TEXT NOT NULL DEFAULT '默认'")
            }
        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS dividends (ticker TEXT NOT NULL, exDate TEXT NOT NULL, payDate TEXT NOT NULL, cashAmount REAL NOT NULL, frequency INTEGER, PRIMARY KEY(ticker, exDate))")
            }
        }
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE trades ADD COLUMN commission REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE trades ADD COLUMN platformFee REAL NOT NULL DEFAULT 0")
            }
        }

        /**
         * Synchronized so the check-and-create in getOrPut is atomic and two threads cannot build
         * two instances for the same user.
         */
        @Synchronized
        fun get(ctx: Context): AppDatabase {
            val uid = AuthManager.userId
            // Throws unless a user is logged in with a positive id. The id is then used in the
            // file name, e.g. uid 7 gives "stocktracker_<hash>_user_7.db".
            if (!AuthManager.isLoggedIn || uid <= 0) {
                throw IllegalStateException("UNAUTHORIZED")
            }
            return instances.getOrPut(uid) {
                Room.databaseBuilder(
                    ctx.applicationContext,
                    AppDatabase::class.java,
                    "stocktracker_${backendId}_user_${uid}.db"
                )
                    .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .build()
            }
        }
    }
}
