package com.fenriro.sdk.veui.ui.editor

import android.net.Uri
import android.os.ParcelUuid
import android.util.Log

import androidx.core.net.toFile

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.veui.data.StickerLoadingException

import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.loadHiResGifBody(sourceUri: Uri, url: String, effectUuid: ParcelUuid) {
    try {
        // toFile accepts only a file Uri; anything else throws outside the caught exception.
        stickerLoader.loadStickerFile(sourceUri.toFile(), url)
        // applyHiResGif runs on the main dispatcher, and only after the file has loaded.
        withContext(CoroutineDispatcherProvider.main) {
            applyHiResGif(effectUuid)
        }
    } catch (e: StickerLoadingException) {
        Log.w("EditorViewModel", e)
    }
}
