package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider

import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.loadTextFontsBody() {
    // fetchTextFonts runs on the IO dispatcher; the result is assigned once it returns.
    textFontsData.value = withContext(CoroutineDispatcherProvider.io) {
        fetchTextFonts()
    }
}
