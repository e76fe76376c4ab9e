package com.fenriro.sdk.core.data

import android.net.Uri
import android.os.Parcelable
import com.fenriro.sdk.core.Rotation
import kotlinx.parcelize.Parcelize
import java.io.File

/**
 * A saved editing session: its folder, cover and duration. A draft copied from another keeps it
 * as [parent].
 */
@Parcelize
data class Draft(
    val index: Int,
    val creationTimestampMs: Long,
    val preview: Preview,
    val dir: File,
    val durationMs: Long,
    val parent: Draft?
) : Parcelable {

    /** The same draft, whatever changed in its cover, index, duration or parent. */
    fun sameAs(other: Draft): Boolean = dir.absolutePath == other.dir.absolutePath

    @Parcelize
    data class Preview(val uri: Uri, val rotation: Rotation) : Parcelable {
        companion object {
            val EMPTY = Preview(Uri.EMPTY, Rotation.ROTATION_0)
        }
    }
}
