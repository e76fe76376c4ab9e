/*
 * Parcels an alert title as the title string, then the icon id. createFromParcel must read them
 * back in the same order that writeToParcel writes them.
 */
package com.fenriro.sdk.core.ui.alert

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.DrawableRes

/**
 * Title of an alert dialog; iconResId 0 means no icon above the title.
 */
data class AlertDialogTitleData(
    val title: String,
    @DrawableRes val iconResId: Int = 0
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(iconResId)
    }

    companion object CREATOR : Parcelable.Creator<AlertDialogTitleData> {
        /**
         * writeToParcel always writes a non-null title, so the read string is expected to be
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel): AlertDialogTitleData =
            AlertDialogTitleData(parcel.readString()!!, parcel.readInt())

        override fun newArray(size: Int): Array<AlertDialogTitleData?> = arrayOfNulls(size)
    }
}
