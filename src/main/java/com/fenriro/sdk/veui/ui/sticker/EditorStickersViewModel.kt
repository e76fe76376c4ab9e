package com.fenriro.sdk.veui.ui.sticker

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.StickerLoadingException
import com.fenriro.sdk.veui.domain.Sticker
import com.fenriro.sdk.veui.domain.StickerPaginationResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Searches stickers page by page, the trending ones first: [loadStickers] starts a new search, [loadMoreStickers] fetches
 * the next page once the grid has scrolled near the end of what is loaded. The progress row shows
 * when a load takes longer than [largeTaskLaunchDelayMillis].
 */
internal class EditorStickersViewModel(
    private val stickerLoader: StickerLoader,
    private val largeTaskLaunchDelayMillis: Long
) : ViewModel() {

    private val _stickersData = MutableLiveData<List<StickerStatus>>()
    val stickersData: LiveData<List<StickerStatus>> = _stickersData

    private val _exceptionData = MutableLiveData<StickerLoadingException>()
    val exceptionData: LiveData<StickerLoadingException> = _exceptionData

    private val loadedStickers = mutableListOf<Sticker>()
    private var pagination: StickerPaginationResult? = null
    private var loadJob: Job? = null

    init {
        // The sheet opens on the trending stickers (an empty query).
        loadStickers("")
    }

    fun loadStickers(query: String) {
        loadJob?.cancel()
        loadedStickers.clear()
        pagination = null
        loadJob = viewModelScope.launch { load(query, 0) }
    }

    fun loadMoreStickers(query: String, lastVisibleItemPosition: Int) {
        if (loadJob?.isActive == true) return
        val page = pagination ?: return
        if (page.offset + page.count >= page.totalCount) return
        if (lastVisibleItemPosition < loadedStickers.size - LOAD_MORE_THRESHOLD) return
        loadJob = viewModelScope.launch { load(query, loadedStickers.size) }
    }

    private suspend fun load(query: String, offset: Int) {
        val progressJob = viewModelScope.launch {
            delay(largeTaskLaunchDelayMillis)
            _stickersData.value = loadedStickers.map { StickerStatus.Success(it) } + StickerStatus.InProgress
        }
        var error: StickerLoadingException? = null
        try {
            val bundle = stickerLoader.loadStickers(query, offset)
            loadedStickers += bundle.stickers
            pagination = bundle.pagination
        } catch (e: StickerLoadingException) {
            error = e
        } finally {
            progressJob.cancel()
        }
        // The list goes first (without the progress row): the dialog clears its error views on
        // every list, so the error comes after it.
        _stickersData.value = loadedStickers.map { StickerStatus.Success(it) }
        error?.let { _exceptionData.value = it }
    }

    private companion object {
        const val LOAD_MORE_THRESHOLD = 8
    }
}
