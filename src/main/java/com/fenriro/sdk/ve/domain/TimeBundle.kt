/*
 * Holds a window and time integer pair, made Parcelable through Parcelize.
 */
package com.fenriro.sdk.ve.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimeBundle(val window: Int, val time: Int) : Parcelable
