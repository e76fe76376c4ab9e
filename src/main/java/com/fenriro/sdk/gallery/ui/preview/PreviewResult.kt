package com.fenriro.sdk.gallery.ui.preview

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the preview hands back: whether the user toggled the selection of [uri].
 */
@Parcelize
internal data class PreviewResult(val selectionChanged: Boolean, val uri: Uri) : Parcelable
