package com.fenriro.android.sdk.ve.timeline.`object`

import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import androidx.core.net.toFile
import com.fenriro.sdk.veui.data.StickerLoadingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadHiResGifCoroutine(
    private val viewModel: ObjectEffectEditorViewModel,
    private val sourceUri: Uri,
    private val url: String,
    private val effectUuid: ParcelUuid,
) {

    suspend fun execute() {
        // sourceUri must be a file URI, because toFile throws for any other scheme.
        try {
            viewModel.stickerLoader.loadStickerFile(
                sourceUri.toFile(),
                url
            )
        } catch (e: StickerLoadingException) {
            // A failed load is logged and ends the call before the effect is touched.
            Log.w("EffectEditorViewModel", e)
            return
        }

        // The result handler runs on Main, and its StickerLoadingException is logged, not
        // rethrown.
        try {
            withContext(Dispatchers.Main) {
                viewModel.handleLoadHiResStickerResult(effectUuid)
            }
        } catch (e: StickerLoadingException) {
            Log.w("EffectEditorViewModel", e)
        }
    }
}
