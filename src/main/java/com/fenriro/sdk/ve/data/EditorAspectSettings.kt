/*
 * Models the editor's aspect ratio choices as a closed set of Parcelable variants: two mutable
 * classes whose ratio starts from an injected default, and four singletons with fixed ratios.
 * Original can replace its ratio with the display ratio of the first source video, which it reads
 * through the metadata retriever. detectAspectSettings maps a raw ratio to a preset when they
 * match to four decimals, and otherwise wraps the ratio in a new Original. Every variant parcels
 * only a placeholder int, so its creator rebuilds the object instead of reading state from the
 * parcel.
 */
package com.fenriro.sdk.ve.data

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRecordRange
import kotlin.math.pow
import kotlin.math.roundToInt
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

sealed class EditorAspectSettings : AspectSettings {

    class Free() : EditorAspectSettings(), KoinComponent {
        /**
         * Koin resolves this lazily on first access, and that first access happens while
         * aspectRatio is initialised, so Koin must be started before a Free is constructed.
         */
        private val defaultAspectRatioProvider by inject<AspectRatioProvider>()

        override var aspectRatio: AspectRatio = defaultAspectRatioProvider.provide()
            private set

        /**
         * The primary constructor runs first, so the injected default is still computed before
         * this assignment overwrites it.
         */
        constructor(aspectRatio: AspectRatio) : this() {
            this.aspectRatio = aspectRatio
        }

        fun setAspect(aspectRatio: AspectRatio) {
            this.aspectRatio = aspectRatio
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Android's
         * Parcelable lookup requires.
         */
        companion object CREATOR : Parcelable.Creator<Free> {
            override fun createFromParcel(parcel: Parcel): Free {
                parcel.readInt()
                return Free()
            }

            override fun newArray(size: Int): Array<Free?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Original() : EditorAspectSettings(), KoinComponent {
        private val appContext by inject<Context>()
        private val defaultAspectRatioProvider by inject<AspectRatioProvider>()

        override var aspectRatio: AspectRatio = defaultAspectRatioProvider.provide()
            private set

        constructor(aspectRatio: AspectRatio) : this() {
            this.aspectRatio = aspectRatio
        }

        /**
         * Only the first range's source is examined, and an empty list falls back to Uri.EMPTY.
         */
        fun setVideoRanges(videoRanges: List<VideoRecordRange>) {
            val sourceUri = videoRanges.firstOrNull()?.sourceUri ?: Uri.EMPTY

            // For 90 and 270 degree rotations, width and height are swapped so the ratio matches
            // how the video is displayed. For example, a 1920x1080 stream rotated by 90 gives
            // 1080/1920 = 0.5625. use closes the retriever, and a null retriever returns early,
            // which leaves the ratio unchanged.
            val size = FileMetadataRetriever.getForUri(appContext, sourceUri)?.use {
                val rotation = it.videoRotationDegrees
                if (rotation == 90 || rotation == 270) {
                    it.height to it.width
                } else {
                    it.width to it.height
                }
            } ?: return

            val aspect = size.first.toDouble() / size.second
            // A zero height gives Infinity and 0/0 gives NaN, and in both cases the previous ratio
            // is kept.
            if (!aspect.isInfinite() && !aspect.isNaN()) {
                aspectRatio = AspectRatio(aspect)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Original> {
            override fun createFromParcel(parcel: Parcel): Original {
                parcel.readInt()
                return Original()
            }

            override fun newArray(size: Int): Array<Original?> {
                return arrayOfNulls(size)
            }
        }
    }

    object _16_9 : EditorAspectSettings() {
        override val aspectRatio: AspectRatio = AspectRatio(1920.0 / 1080)

        @JvmField
        val CREATOR: Parcelable.Creator<_16_9> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        /**
         * Reads back the placeholder int and returns the same singleton, so identity comparisons
         * still hold after parcelling.
         */
        class Creator : Parcelable.Creator<_16_9> {
            override fun createFromParcel(parcel: Parcel): _16_9 {
                parcel.readInt()
                return _16_9
            }

            override fun newArray(size: Int): Array<_16_9?> = arrayOfNulls(size)
        }
    }

    object _9_16 : EditorAspectSettings() {
        override val aspectRatio: AspectRatio = AspectRatio(1080.0 / 1920)

        @JvmField
        val CREATOR: Parcelable.Creator<_9_16> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<_9_16> {
            override fun createFromParcel(parcel: Parcel): _9_16 {
                parcel.readInt()
                return _9_16
            }

            override fun newArray(size: Int): Array<_9_16?> = arrayOfNulls(size)
        }
    }

    object _4_3 : EditorAspectSettings() {
        override val aspectRatio: AspectRatio = AspectRatio(4.0 / 3)

        @JvmField
        val CREATOR: Parcelable.Creator<_4_3> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<_4_3> {
            override fun createFromParcel(parcel: Parcel): _4_3 {
                parcel.readInt()
                return _4_3
            }

            override fun newArray(size: Int): Array<_4_3?> = arrayOfNulls(size)
        }
    }

    object _4_5 : EditorAspectSettings() {
        override val aspectRatio: AspectRatio = AspectRatio(4.0 / 5)

        @JvmField
        val CREATOR: Parcelable.Creator<_4_5> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<_4_5> {
            override fun createFromParcel(parcel: Parcel): _4_5 {
                parcel.readInt()
                return _4_5
            }

            override fun newArray(size: Int): Array<_4_5?> = arrayOfNulls(size)
        }
    }

    companion object {
        // Matches the aspect, rounded to 4 decimals, against the predefined settings
        fun detectAspectSettings(aspect: Double): AspectSettings =
            when (aspect.roundToNDecimal(4)) {
                // For example, 16/9 = 1.77777... times 10000 is 17777.78, which rounds to 17778,
                // and dividing back gives 1.7778, so it matches _16_9. 4/3 becomes 1.3333 in the
                // same way. Any other value, such as 1.0, becomes Original(AspectRatio(1.0)).
                1.7778 -> _16_9
                0.5625 -> _9_16
                1.3333 -> _4_3
                0.8 -> _4_5
                else -> Original(AspectRatio(aspect))
            }

        private fun Double.roundToNDecimal(n: Int): Double {
            // Scales by 10^n, rounds to an Int with ties going toward positive infinity, then
            // scales back down.
            return (this * 10.0.pow(n)).roundToInt() / 10.0.pow(n)
        }
    }
}
