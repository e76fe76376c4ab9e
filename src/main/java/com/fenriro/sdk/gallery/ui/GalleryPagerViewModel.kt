/*
 * Holds the gallery pager's album list, selected album and multi-selection state for the UI. Album
 * loading runs on the IO dispatcher: prepareMediaData fills loadedAlbums, validates the selected
 * album first, then hands off to prepareAlbums, which validates the rest and publishes them.
 * loadedAlbums is shared by these background jobs and the main thread, so each access to it is
 * synchronized on the list. Selection state is touched from the main thread, and initArgs should
 * run first because it sets the open mode that keys saved selections and the item limit.
 */
package com.fenriro.sdk.gallery.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.ext.replaceWith
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.gallery.data.Album
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.domain.GalleryMediaLoader
import com.fenriro.sdk.gallery.ui.preview.PreviewHandler
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GalleryPagerViewModel(
    private val galleryMediaLoader: GalleryMediaLoader,
    private val previewHandler: PreviewHandler,
    private val mediaValidationWrapper: MediaDataGalleryValidationWrapper
) : ViewModel() {

    private val _albumsList = MutableLiveData<List<Album>>(emptyList())
    val albumsList: LiveData<List<Album>> = _albumsList

    private val _selectedAlbum = MutableLiveData<Album>()
    val selectedAlbum: LiveData<Album> = _selectedAlbum

    /**
     * Saved selections keyed by open mode; saveSelectedItems writes the entry and
     * restoreSelectedItems copies the entry for the current mode back into _selectedItems.
     */
    private val selectedItemsMap = mutableMapOf<OpenGalleryMode, List<GalleryResource>>()
    private val _selectedItems = mutableListOf<GalleryResource>()
    val selectedItems: List<GalleryResource>
        get() = _selectedItems

    private val _selectionsData = MutableLiveData<List<SelectedGalleryResource>>()
    val selectionsData: LiveData<List<SelectedGalleryResource>> = _selectionsData

    private val _selectionErrorData = MutableLiveData<Event<Int>>()
    val selectionErrorData: LiveData<Event<Int>> = _selectionErrorData

    /**
     * Limit checked by updateSelection; effectively unlimited until initArgs sets it.
     */
    private var maxItemsCount = Int.MAX_VALUE
    private var openMode = OpenGalleryMode.NORMAL

    // Albums as last loaded, updated with their validation results
    private val loadedAlbums = mutableListOf<Album>()
    private var isAutoCutSupported: Boolean = false

    fun initArgs(mode: OpenGalleryMode, maxItems: Int) {
        this.openMode = mode
        this.maxItemsCount = maxItems
        // Auto-cut is offered only when the license allows it and the gallery is opened in NORMAL
        // mode.
        this.isAutoCutSupported = FenriroLicenseManager.license.supportsAutoCut && openMode == OpenGalleryMode.NORMAL
    }

    fun prepareMediaData(parentAlbumTitle: String) {
        launchCoroutine(Dispatchers.IO) {
            // step 1. load raw data from MediaStore
            val loadedData = galleryMediaLoader.load(parentAlbumTitle)

            // step 2. update local loaded albums as the parent for validation
            synchronized(loadedAlbums) {
                loadedAlbums.clear()
                loadedAlbums.addAll(loadedData.first)
            }
            // Keeps the album the user already picked across reloads; only when none is set does
            // it fall back to the first loaded album.
            val selectedAlbum = _selectedAlbum.value ?: loadedData.first.first()

            // step 3. show albums without validation information in a grid
            withContext(Dispatchers.Main) {
                synchronized(loadedAlbums) { loadedAlbums.replaceWith(loadedData.first) }
                _selectedAlbum.value = _selectedAlbum.value ?: loadedData.first.first()
            }

            // step 4. validate and show the selected album in a viewpager. Preload first
            val albumSelectedIndex = loadedData.first.indexOf(selectedAlbum.copy(validationResult = null))
            val validatedAlbum = selectedAlbum.copy(
                validationResult = mediaValidationWrapper.validate(selectedAlbum.sourceUri)
            )

            // A selected album that is gone from the reload (-1) is not written back.
            if (albumSelectedIndex >= 0) {
                synchronized(loadedAlbums) { loadedAlbums[albumSelectedIndex] = validatedAlbum }
            }
            withContext(Dispatchers.Main) {
                _selectedAlbum.value = validatedAlbum
                // The remaining albums are validated only after the selected one is shown, so the
                // visible page does not wait on the whole list.
                prepareAlbums()
            }
        }
    }

    fun prepareAlbums() {
        launchCoroutine(Dispatchers.IO) {
            // Works on a snapshot so validation runs without holding the lock; the comparison
            // below detects a reload that happened meanwhile.
            val albums = synchronized(loadedAlbums) { loadedAlbums.toList() }
            val validatedAlbums = albums
                .map { album ->
                    // check that album is not validated yet
                    if (album.validationResult == null) {
                        album.copy(validationResult = mediaValidationWrapper.validate(album.sourceUri))
                    } else {
                        album
                    }
                }

            // Writes back only when at least one album got a new validation result and the loaded
            // albums did not change meanwhile.
            synchronized(loadedAlbums) {
                if (loadedAlbums == albums && albums != validatedAlbums) {
                    loadedAlbums.replaceWith(validatedAlbums)
                }
            }
            withContext(Dispatchers.Main) {
                // Published even when the write-back was skipped, so the grid still shows the
                // validated snapshot.
                _albumsList.value = validatedAlbums
            }
        }
    }

    fun setAlbumSelected(selectedAlbum: Album) {
        _selectedAlbum.value = selectedAlbum
    }

    fun saveSelectedItems() {
        // Stores a copy, so later edits to the current selection do not change the saved one.
        selectedItemsMap[openMode] = selectedItems.toList()
    }

    fun restoreSelectedItems() {
        _selectedItems.clear()
        // With nothing saved for this mode the selection ends up empty.
        selectedItemsMap[openMode]?.let {
            _selectedItems.addAll(it)
        }
        _selectionsData.value = _selectedItems.toSelectedResources()
    }

    fun clearSelectedItems() {
        // Drops only the saved entry for the mode; the current selection is left as is.
        selectedItemsMap.remove(openMode)
    }

    fun updateSelection(item: GalleryResource) {
        if (selectedItems.contains(item)) {
            _selectedItems.remove(item)
            _selectionsData.value = _selectedItems.toSelectedResources()
        } else if (selectedItems.size + 1 <= maxItemsCount) {
            _selectedItems.add(item)
            _selectionsData.value = _selectedItems.toSelectedResources()
        } else {
            _selectionErrorData.value = Event(maxItemsCount)
        }
    }

    fun clearSelections(items: List<GalleryResource>?) {
        if (items == null) {
            _selectedItems.clear()
        } else {
            items.forEach { item -> if (_selectedItems.contains(item)) _selectedItems.remove(item) }
        }
        _selectionsData.value = _selectedItems.toSelectedResources()
    }

    fun isSelected(item: GalleryResource): Boolean = selectedItems.contains(item)

    fun isPreviewInProgress(): Boolean =
        previewHandler.isInProgress()

    fun isAutoCutSupported(): Boolean = isAutoCutSupported

    /**
     * Runs on viewModelScope, so these jobs are cancelled when the ViewModel is cleared.
     */
    private inline fun launchCoroutine(
        context: CoroutineContext = EmptyCoroutineContext,
        crossinline body: suspend CoroutineScope.() -> Unit
    ): Job = viewModelScope.launch(context) { body() }

    /**
     * Numbers the selection from 1 in selection order, e.g. [a, b, c] gives 1, 2, 3; after b is
     * removed c becomes 2, yet still equals its old entry because SelectedGalleryResource equality
     * ignores the number.
     */
    private fun List<GalleryResource>.toSelectedResources(): List<SelectedGalleryResource> {
        return this.mapIndexed { index, galleryResource ->
            SelectedGalleryResource(resource = galleryResource, selectedIndex = index + 1)
        }
    }
}
