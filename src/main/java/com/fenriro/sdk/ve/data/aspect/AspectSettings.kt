/*
 * A Parcelable type whose only member is an aspect ratio.
 */
package com.fenriro.sdk.ve.data.aspect

import android.os.Parcelable
import com.fenriro.sdk.core.AspectRatio

interface AspectSettings : Parcelable {
    val aspectRatio: AspectRatio
}
