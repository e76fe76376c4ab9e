/*
 * Carries the styling of a text-on-video overlay (text, alignment, colour resources, font and
 * flags) so it can travel through an Android Parcel.
 */
package com.fenriro.sdk.veui.domain.textonvideo

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes

data class TextOnVideoAppearanceParams(
    val text: String,
    val alignmentType: Int,
    @ColorRes
    val foregroundColorRes: Int,
    @ColorRes
    val backgroundColorRes: Int,
    @Deprecated(message = "use textFontName instead")
    val typefaceIndex: Int,
    val isTextFillBackground: Boolean,
    val textFontName: String,
    val isCaptionEffect: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0
    /**
     * Field order here must match the read order in createFromParcel exactly. Booleans are written
     * as 1 or 0 because they go out as ints.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeInt(alignmentType)
        out.writeInt(foregroundColorRes)
        out.writeInt(backgroundColorRes)
        out.writeInt(typefaceIndex)
        out.writeInt(if (isTextFillBackground) 1 else 0)
        out.writeString(textFontName)
        out.writeInt(if (isCaptionEffect) 1 else 0)
    }

    class Creator : Parcelable.Creator<TextOnVideoAppearanceParams> {
        /**
         * Reads fields back in write order. The !! on strings would throw if a null string were
         * read, but writeToParcel only writes these non-null fields.
         */
        override fun createFromParcel(parcel: Parcel): TextOnVideoAppearanceParams =
            TextOnVideoAppearanceParams(
                text = parcel.readString()!!,
                alignmentType = parcel.readInt(),
                foregroundColorRes = parcel.readInt(),
                backgroundColorRes = parcel.readInt(),
                typefaceIndex = parcel.readInt(),
                isTextFillBackground = parcel.readInt() != 0,
                textFontName = parcel.readString()!!,
                isCaptionEffect = parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<TextOnVideoAppearanceParams?> =
            arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextOnVideoAppearanceParams> = Creator()
    }
}
