/*
 * Holds the gallery thumbnails, always led by an Empty placeholder, plus a single selection, and
 * publishes them as LiveData of checkable items. Each public suspend call takes the mutex,
 * switches to the dispatcher, updates the list or selection, then posts a freshly mapped list.
 * prepareResources fills the list, so select or toggleSelection called before it post an empty
 * list. Selection falls back to the placeholder when reloaded resources no longer contain it.
 */
package com.fenriro.sdk.cameraui.data

import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.LazyThreadSafetyMode

class CheckableThumbsHolder(
    private val simpleMediaDataProvider: SimpleMediaDataProvider,
    private val dispatcher: CoroutineDispatcher
) {
    private var lastSelectedThumb: SimpleGalleryResource? = null
    val lastChecked: SimpleGalleryResource?
        get() = lastSelectedThumb

    val checkableThumbs = MutableLiveData<List<CheckableSimpleGalleryResource>>()

    private val galleryThumbs = mutableListOf<SimpleGalleryResource>()
    private val mutex = Mutex()

    private val emptyThumb: Empty by lazy(LazyThreadSafetyMode.NONE) { Empty() }

    suspend fun prepareResources() = mutex.withLock {
        return@withLock withContext(dispatcher) {
            val newResources = simpleMediaDataProvider.loadSimpleGalleryResources()
            // A missing selection, or one absent from the reloaded resources by equals, resets to
            // the placeholder.
            if (lastSelectedThumb == null || newResources.contains(lastSelectedThumb).not()) {
                lastSelectedThumb = emptyThumb
            }

            galleryThumbs.clear()
            galleryThumbs.add(emptyThumb)
            galleryThumbs.addAll(newResources)

            return@withContext postCheckableThumbs(galleryThumbs)
        }
    }

    suspend fun select(resource: SimpleGalleryResource) = mutex.withLock {
        return@withLock withContext(dispatcher) {
            lastSelectedThumb = resource
            return@withContext postCheckableThumbs(galleryThumbs)
        }
    }

    suspend fun toggleSelection(resource: SimpleGalleryResource) = mutex.withLock {
        return@withLock withContext(dispatcher) {
            // Toggle selection
            lastSelectedThumb = if (lastSelectedThumb == resource && lastSelectedThumb != emptyThumb) {
                emptyThumb
            } else {
                resource
            }
            return@withContext postCheckableThumbs(galleryThumbs)
        }
    }

    private fun postCheckableThumbs(galleryResources: List<SimpleGalleryResource>) {
        checkableThumbs.postValue(galleryResources.mapToCheckableThumbs())
    }

    private fun List<SimpleGalleryResource>.mapToCheckableThumbs(): List<CheckableSimpleGalleryResource> {
        return map {
            CheckableSimpleGalleryResource(
                data = it,
                checked = it.sourceUri == lastSelectedThumb?.sourceUri,
                uncheckable = it is Empty
            )
        }
    }
}
