/*
 * The image of an export's preview, given by its Uri.
 */
package com.fenriro.sdk.export.data

import android.net.Uri

data class ExportedPreview(val imageUri: Uri)
