/*
 * Loads gallery images and videos, shows them filtered by album, and checks each item with a
 * validator in the background. loadMediaFromGallery fills allGalleryResources and publishes the
 * album's items through galleryResources as a GalleryResult. validateResources then validates
 * visible ranges or chunks of not yet validated items, writing each result into both the full list
 * and the published list on the main thread. getMediaSize reads real dimensions from the file,
 * honouring rotation, with the resource's stored size as fallback. Each background task is tied to
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package com.fenriro.sdk.gallery.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.gallery.data.Album
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.gallery.domain.GalleryMediaLoader
import com.fenriro.sdk.gallery.ext.toImageResources
import com.fenriro.sdk.gallery.ext.toVideoResources
import com.fenriro.sdk.gallery.ui.preview.PreviewHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.ranges.IntRange

internal class GalleryViewModel(
    private val context: Context,
    private val galleryMediaLoader: GalleryMediaLoader,
    private val simpleMediaDataProvider: SimpleMediaDataProvider,
    private val galleryDispatcher: CoroutineDispatcher,
    private val imageValidator: MediaDataGalleryValidator,
    private val videoValidator: MediaDataGalleryValidator,
    private val vibrationManager: VibrationManager,
    private val previewHandler: PreviewHandler
) : ViewModel() {
    /**
     * Holds the running validation so a newer validateResources call can cancel it before starting
     * its own.
     */
    private var validateResourcesJob: Job? = null

    private val _galleryResources: MutableLiveData<GalleryResult> = MutableLiveData()
    val galleryResources: LiveData<GalleryResult> = _galleryResources
    /**
     * Every loaded resource across all albums; album filtering and the null-range validation pass
     * both read from this list.
     */
    var allGalleryResources: MutableList<GalleryResource> = mutableListOf()
    /**
     * Holds the running load so a newer loadMediaFromGallery call cancels it before launching its
     * own.
     */
    private var gettingResourcesJob: Job? = null
    var removedGalleryResources: List<GalleryResource> = mutableListOf()
    /**
     * Album of the previous load, compared in filterResourcesByAlbum to set isAlbumChanged.
     */
    private var recentAlbum: Album? = null
    var lastMediaList: List<GalleryResource>? = null

    /**
     * Upper bound on items taken by one null-range validation pass; setSizeOfValidationChunk
     * replaces the default.
     */
    private var sizeOfValidationChunk = SIZE_OF_DEFAULT_VALIDATION_CHUNK
    fun loadMediaFromGallery(mode: OpenGalleryMode, galleryMediaType: GalleryMediaType, selectedAlbum: Album) {
        gettingResourcesJob?.cancel()
        gettingResourcesJob = launchCoroutine {
            // Media is queried on galleryDispatcher; the list updates after this block run in the
            // launching coroutine's context.
            val mediaList = withContext(galleryDispatcher) {
                when (galleryMediaType) {
                    GalleryMediaType.VIDEO -> loadVideos(mode)
                    GalleryMediaType.IMAGE -> loadImages(mode)
                    else -> galleryMediaLoader.loadGalleryMediaData(galleryMediaType.mediaTypes)
                }
            }
            lastMediaList = mediaList
            allGalleryResources.run {
                // A reload keeps the results already found: only a scroll validates the shown items.
                val validated = filter { it.validationResult != null }.associateBy { it.sourceUri }
                clear()
                addAll(mediaList.map { validated[it.sourceUri] ?: it })
            }
            filterResourcesByAlbum(selectedAlbum)
            // Updated only after filtering, so the filter compares the new album against the
            // previous one.
            recentAlbum = selectedAlbum
        }
    }

    fun vibrate() {
        vibrationManager.vibrate(VIBRATION_DURATION_MS)
    }

    fun startPreview() {
        previewHandler.startPreview()
    }

    fun isPreviewInProgress(): Boolean {
        return previewHandler.isInProgress()
    }

    fun setSizeOfValidationChunk(columnsNumber: Int) {
        // Twice the square of the column count, e.g. 3 columns gives 2 * 3 * 3 = 18 items per
        // chunk.
        sizeOfValidationChunk = 2 * columnsNumber * columnsNumber
    }

    fun validateResources(range: IntRange?) {
        validateResourcesJob?.cancel()
        validateResourcesJob = launchCoroutine(context = CoroutineDispatcherProvider.IO) {
            validate(
                range?.let {
                    // A given range indexes the currently shown album list, and its end is clamped
                    // to that list's size, e.g. 10..25 on 20 shown items becomes subList(10, 20).
                    getCurrentResources().subList(
                        it.first,
                        (it.last + 1).coerceAtMost(getCurrentResources().size)
                    )
                } ?: withContext(Dispatchers.Main) {
                    // With no range, the full list is read on the main thread, where it is
                    // written, and the first chunk of unvalidated items is taken, whatever album
                    // is shown.
                    allGalleryResources.filter { it.validationResult == null }
                        .take(sizeOfValidationChunk)
                }
            )
        }.also { job ->
            // After a requested range is done, continue with the next chunk of not yet validated resources
            if (range != null) {
                // Cancellation completes the job with a CancellationException, so a job replaced
                // by a newer call never chains. The follow-up call passes null, so exactly one
                // extra chunk of not yet validated items is validated after each range.
                job.invokeOnCompletion { error ->
                    if (error == null) {
                        validateResources(null)
                    }
                }
            }
        }
    }

    fun getMediaSize(resource: GalleryResource): Size {
        // A failing or null lookup yields null, so the size stored on the resource is returned
        // instead; other resource types always get the stored size.
        return when (resource) {
            is VideoGalleryResource -> runCatching { getMediaSize(resource) }.getOrNull()
            is ImageGalleryResource -> runCatching { getMediaSize(resource) }.getOrNull()
            else -> null
        } ?: Size(resource.width, resource.height)
    }

    private fun getMediaSize(resource: VideoGalleryResource): Size? {
        // The retriever is closed by use after reading; a null retriever gives null and so the
        // stored size.
        return FileMetadataRetriever.getForUri(context, resource.sourceUri)?.use { mMetadataRetriever ->
            val rotation = mMetadataRetriever.videoRotationDegrees
            // Zero dimensions from metadata fall back to the resource values
            val width = mMetadataRetriever.width?.takeIf { value -> value != 0 } ?: resource.width
            val height = mMetadataRetriever.height?.takeIf { value -> value != 0 } ?: resource.height
            // When rotated 90 or 270 degrees - we need to swap width and height
            when (rotation) {
                // A 1920x1080 video tagged with 90 degrees is reported as 1080x1920.
                90, 270 -> Size(height, width)
                else -> Size(width, height)
            }
        }
    }

    private fun getMediaSize(resource: ImageGalleryResource): Size? {
        // With inJustDecodeBounds set, only the header is decoded to fill outWidth and outHeight,
        // and no bitmap is allocated.
        return context.obtainReadFileDescriptor(resource.sourceUri)?.use { fileDescriptor ->
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFileDescriptor(fileDescriptor.fileDescriptor, null, opts)
            // A dimension of -1 means the bounds could not be decoded, so the caller uses the
            // stored size.
            if (opts.outHeight == -1 || opts.outWidth == -1) {
                return null
            }
            // EXIF rotation is read through a second descriptor; if it cannot be opened, rotation
            // is null and no swap happens.
            val rotation = context.obtainReadFileDescriptor(resource.sourceUri)?.use { fd ->
                ExifInterface(fd.fileDescriptor).rotationDegrees
            }
            val (width, height) = if (rotation == 90 || rotation == 270) {
                opts.outHeight to opts.outWidth
            } else {
                opts.outWidth to opts.outHeight
            }
            Size(width, height)
        }
    }

    /**
     * The when covers each OpenGalleryMode; FEATURE_BACKGROUND loads from simpleMediaDataProvider
     * instead of the gallery loader.
     */
    private fun loadVideos(mode: OpenGalleryMode) = when (mode) {
        OpenGalleryMode.NORMAL, OpenGalleryMode.AUTOCUT, OpenGalleryMode.ADD_TO_TRIMMER -> galleryMediaLoader.loadGalleryVideos()
        OpenGalleryMode.FEATURE_BACKGROUND -> simpleMediaDataProvider.loadSimpleGalleryResources().toVideoResources()
    }

    /**
     * Same mode split as loadVideos, mapped to image resources.
     */
    private fun loadImages(mode: OpenGalleryMode) = when (mode) {
        OpenGalleryMode.NORMAL, OpenGalleryMode.AUTOCUT, OpenGalleryMode.ADD_TO_TRIMMER -> galleryMediaLoader.loadGalleryImages()
        OpenGalleryMode.FEATURE_BACKGROUND -> simpleMediaDataProvider.loadSimpleGalleryResources().toImageResources()
    }

    /**
     * Returns the list currently shown, or an empty list before the first load or when the album
     * is empty.
     */
    private fun getCurrentResources(): List<GalleryResource> {
        return with(_galleryResources.value) {
            when (this) {
                is GalleryResult.Content -> picturesList
                GalleryResult.Empty, null -> emptyList()
            }
        }
    }

    /**
     * A parent album shows every resource; any other album keeps only resources whose album equals
     * its title.
     */
    private fun filterResourcesByAlbum(selectedAlbum: Album) {
        val newList = mutableListOf<GalleryResource>()
        if (selectedAlbum.isParent) {
            newList.addAll(allGalleryResources)
        } else {
            newList.addAll(allGalleryResources.filter { it.album == selectedAlbum.title })
        }
        if (newList.isEmpty()) {
            _galleryResources.value = GalleryResult.Empty
        } else {
            _galleryResources.value =
                GalleryResult.Content(isAlbumChanged = recentAlbum != selectedAlbum, picturesList = newList)
        }
    }

    /**
     * Items are validated one after another, so cancelling the job stops at the next suspension
     * point and leaves the rest unvalidated.
     */
    private suspend fun validate(resources: List<GalleryResource>) {
        for (resource in resources) {
            // Each validator runs in the caller's context, the IO dispatcher when started from
            // validateResources.
            val validated = when (resource) {
                is VideoGalleryResource -> resource.copy(validationResult = videoValidator.getValidationResult(resource.sourceUri))
                is ImageGalleryResource -> resource.copy(validationResult = imageValidator.getValidationResult(resource.sourceUri))
                else -> error("unknown gallery resource type")
            }
            // The global list is updated first so the next null-range pass no longer picks this
            // item as not yet validated.
            withContext(Dispatchers.Main) {
                updateInGlobalList(validated)
                updateAfterValidation(validated)
            }
        }
    }

    /**
     * Publishes the shown list with the matching item swapped by sourceUri; isAlbumChanged is
     * false because the album did not change.
     */
    private fun updateAfterValidation(resource: GalleryResource) {
        val newList = getCurrentResources().map { value ->
            if (value.sourceUri == resource.sourceUri) resource else value
        }
        _galleryResources.value = GalleryResult.Content(false, newList)
    }

    /**
     * Does nothing when the item is no longer in the list, for example after a reload replaced it.
     */
    private fun updateInGlobalList(newItem: GalleryResource) {
        val position = allGalleryResources.indexOfFirst { resource -> resource.sourceUri == newItem.sourceUri }
        if (position >= 0) {
            allGalleryResources[position] = newItem
        }
    }

    /**
     * Empty is published when the chosen album has no items; Content carries the shown list and
     * whether it came from an album switch.
     */
    sealed class GalleryResult {
        object Empty : GalleryResult()
        data class Content(val isAlbumChanged: Boolean, val picturesList: List<GalleryResource>) : GalleryResult()
    }

    /**
     * Every coroutine here starts in viewModelScope, optionally with an extra context such as a
     * dispatcher.
     */
    private inline fun launchCoroutine(
        context: CoroutineContext = EmptyCoroutineContext,
        crossinline body: suspend CoroutineScope.() -> Unit
    ) = viewModelScope.launch(context) { body() }

    companion object {
        /**
         * Used until setSizeOfValidationChunk is called with a column count.
         */
        private const val SIZE_OF_DEFAULT_VALIDATION_CHUNK = 16
        private const val VIBRATION_DURATION_MS = 2L
    }
}
