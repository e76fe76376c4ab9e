/*
 * Holds a filter graph string for one track uuid over a window in seconds.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.Rational

internal data class FormatterInfo(
    val uuid: ParcelUuid,
    val startSec: Rational,
    val endSec: Rational,
    val filterGraph: String,
)
