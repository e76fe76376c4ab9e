/*
 * The kinds of export failure, each carrying the string resource shown to the user.
 */
package com.fenriro.sdk.export.data

import androidx.annotation.StringRes
import com.fenriro.sdk.veui.R

enum class ExportError(@StringRes val messageResId: Int) {
    EXPORT_RESULT_ERROR(R.string.export_error_result),
    INVALID_LICENSE(R.string.export_error_invalid_license)
}
