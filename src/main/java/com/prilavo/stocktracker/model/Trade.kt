/*
 * Defines a Room row in the trades table that can also be passed through a Parcel; writeToParcel
 * and Creator must keep the same field order.
 */
package com.prilavo.stocktracker.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Trade record for buy/sell transactions */
@Entity(tableName = "trades")
data class Trade(
    @PrimaryKey val id: Int = 0,
    val side: String,
    val ticker: String,
    val date: String,
    val price: Double,
    val shares: Double,
    @ColumnInfo(defaultValue = "0") val commission: Double = 0.0,   // 券商手續費
    @ColumnInfo(defaultValue = "0") val platformFee: Double = 0.0   // Platform fee
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order here is the parcel layout: id, side, ticker, date, price, shares, commission,
        // platformFee.
        dest.writeInt(id); dest.writeString(side); dest.writeString(ticker)
        dest.writeString(date); dest.writeDouble(price); dest.writeDouble(shares)
        dest.writeDouble(commission); dest.writeDouble(platformFee)
    }
    // Reads fields in the same order writeToParcel writes them
    class Creator : Parcelable.Creator<Trade> {
        /**
         * The !! makes reading throw if a string field comes back null.
         */
        override fun createFromParcel(parcel: Parcel) = Trade(
            parcel.readInt(), parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readDouble(), parcel.readDouble(),
            parcel.readDouble(), parcel.readDouble()
        )
        override fun newArray(size: Int) = arrayOfNulls<Trade>(size)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Trade> = Creator()
    }
}
