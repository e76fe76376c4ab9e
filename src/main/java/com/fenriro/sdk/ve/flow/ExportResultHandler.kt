package com.fenriro.sdk.ve.flow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.export.data.ExportResult

/**
 * Hands the export's outcome to the host. The default sets the activity's result: the exported
 * videos' uris and the preview, or no extras when the export runs in the background or was skipped.
 * A host binds its own subclass to do more.
 */
open class ExportResultHandler {

    open fun doAction(activity: AppCompatActivity, result: ExportResult.Success? = null) {
        val data = Intent()
        if (result != null) {
            data.putParcelableArrayListExtra(
                EXTRA_EXPORTED_VIDEOS,
                ArrayList<Uri>(result.videoList.map { it.sourceUri })
            )
            data.putExtra(EXTRA_EXPORTED_PREVIEW, result.previewUri)
        }
        activity.setResult(Activity.RESULT_OK, data)
    }

    companion object {
        const val EXTRA_EXPORTED_VIDEOS = "EXTRA_EXPORTED_VIDEOS"
        const val EXTRA_EXPORTED_PREVIEW = "EXTRA_EXPORTED_PREVIEW"
    }
}
