/*
 * Describes an effect by title and type id; other fields default to empty, null or false, and only
 * isDownloading can change.
 */
package com.fenriro.sdk.core.effects

import android.net.Uri

data class Effect(
    val title: String,
    val typeId: Int,
    val path: String = "",
    val effectUri: Uri = Uri.EMPTY,
    val previewUri: Uri? = null,
    val provider: EffectProvider<*>? = null,
    val colorRes: Int? = null,
    val colorInt: Int? = null,
    var isDownloading: Boolean = false
)
