/*
 * Parcelable record of one exported music track's title, type and URI. writeToParcel writes them
 * as title, type name, URI, and the Parcel constructor reads them back in that order.
 */
package com.fenriro.sdk.ve.flow.export

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

data class MusicEffectExportData(
    val title: String,
    val type: MusicEffectType,
    val uri: Uri
) : Parcelable {

    /**
     * The type is rebuilt from its enum name, so valueOf throws if the name is not a
     * MusicEffectType constant.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        MusicEffectType.valueOf(parcel.readString()!!),
        parcel.readParcelable<Uri>(MusicEffectExportData::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(type.name)
        parcel.writeParcelable(uri, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MusicEffectExportData> {
        override fun createFromParcel(parcel: Parcel): MusicEffectExportData = MusicEffectExportData(parcel)

        override fun newArray(size: Int): Array<MusicEffectExportData?> = arrayOfNulls(size)
    }
}
