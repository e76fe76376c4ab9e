/*
 * Shows one media type's gallery items in a grid and passes taps, long presses and selection
 * changes to a parent callback. The media type and mode come from the fragment arguments. On view
 * creation it builds the grid, with the column count taken from a theme attribute, and observes
 * the view model's results to switch between the grid and the empty view. It also listens for
 * preview results under a key that includes the media type. Taps and long presses are checked
 * against each item's validation result before a full or thumbnail preview opens. The parent
 * callback is resolved in onAttach and set to null in onDetach, and every call to it goes through
 * a null-safe call.
 */
package com.fenriro.sdk.gallery.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.getColumnsNumber
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.addFragment
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.Album
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.ui.preview.PreviewArgs
import com.fenriro.sdk.gallery.ui.preview.PreviewFragment
import com.fenriro.sdk.gallery.ui.preview.PreviewResult
import kotlin.LazyThreadSafetyMode
import kotlin.sequences.Sequence
import kotlin.sequences.sequenceOf
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class GalleryFragment :
    SdkBaseFragment(),
    GalleryPage {

    companion object {

        const val EXTRA_GALLERY_ARGS = "GALLERY_ARGS"
        /**
         * Length of each half of the press animation: 150 ms to shrink and 150 ms to grow back, so
         * 300 ms in total.
         */
        private const val CLICK_DURATION_MS = 150L

        /**
         * The arguments are stored under EXTRA_GALLERY_ARGS, and galleryArgs reads them back
         * lazily on first use.
         */
        fun newInstance(args: GalleryArgs) =
            GalleryFragment().apply {
                arguments = bundleOf(
                    EXTRA_GALLERY_ARGS to args
                )
            }
    }

    override val layoutId: Int get() {
        return R.layout.fragment_gallery
    }

    /**
     * Captured when the fragment is constructed and handed to the factory, so Koin resolves the
     * view model in this scope.
     */
    private val koinScope: Scope = getKoinScope()
    /**
     * Both the store and the factory are built from this fragment, so the view model lives as long
     * as this page and not the activity.
     */
    internal val galleryViewModel: GalleryViewModel by createViewModelLazy(
        GalleryViewModel::class,
        ViewModelStoreProvider { this },
        factoryProducer = ViewModelFactoryProvider({ this }, null, null, koinScope)
    )

    /**
     * requireArguments throws if there is no bundle at all; a bundle without the parcelable throws
     * IllegalArgumentException instead.
     */
    private val galleryArgs: GalleryArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GalleryArgs>(EXTRA_GALLERY_ARGS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    private val galleryMediaType: GalleryMediaType by lazy(LazyThreadSafetyMode.NONE) {
        galleryArgs.galleryMediaType
    }

    /**
     * One instance is kept so the same listener object added in onViewCreated can be removed in
     * onDestroyView.
     */
    private val galleryScrollListener by lazy(LazyThreadSafetyMode.NONE) {
        GalleryScrollListener(this)
    }

    internal var galleryPagerCallback: GalleryPagerCallback? = null

    /**
     * The key contains the media type, so pages of different types sharing the activity's fragment
     * manager get separate preview results.
     */
    internal val previewRequestKey get() = "PREVIEW_REQUEST_${galleryArgs.galleryMediaType}"

    private val imageLoader: ImageLoader by inject {
        parametersOf(this)
    }

    private val durationFormatter: DurationFormatter by inject(named("galleryDurationFormatter"))

    /**
     * Looked up from the view on every access, so it works only between onViewCreated and
     * onDestroyView; after the adapter is set to null there, the cast fails.
     */
    private val adapter: GalleryAdapter
        get() = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).adapter as GalleryAdapter

    /**
     * Returns true to consume back while a preview is in progress, or after clearing an existing
     * selection; false leaves back handling to the host.
     */
    override fun onHandleBackPressed(): Boolean =
        if (galleryViewModel.isPreviewInProgress()) {
            true
        } else if (adapter.hasSelection) {
            galleryPagerCallback?.clearSelections()
            true
        } else {
            false
        }

    /**
     * The new bottom padding is the current top padding plus bottomPadding and replaces the old
     * bottom value, so repeated calls do not accumulate. For example, top 8 and bottomPadding 48
     * give a bottom padding of 56.
     */
    override fun onHandleLayoutChanges(bottomPadding: Int) {
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).apply {
            val topPadding = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).paddingTop
            setPadding(paddingLeft, paddingTop, paddingRight, topPadding + bottomPadding)
        }
    }

    override fun onUpdateSelections(selectedItems: List<SelectedGalleryResource>) {
        adapter.updateSelection(selectedItems)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment is checked before the host context; if neither implements the
        // callback, it logs and stays null.
        galleryPagerCallback = when {
            parentFragment is GalleryPagerCallback ->
                parentFragment as GalleryPagerCallback
            getContext() is GalleryPagerCallback ->
                getContext() as GalleryPagerCallback
            getContext() == null ->
                Log.wtf(javaClass.simpleName, "Fragment not attached to host").let { null }
            else ->
                Log.wtf(javaClass.simpleName, "Can not get GalleryPagerCallback callback").let { null }
        }
    }

    override fun onDetach() {
        super.onDetach()
        galleryPagerCallback = null
    }

    override fun onResume() {
        super.onResume()
        // Tells the parent that this page is the current one each time it resumes.
        galleryPagerCallback?.setCurrentPage(this)
    }

    /**
     * A click opens the full preview for a valid item; a long click opens a thumbnail preview only
     * when no preview is already running.
     */
    private fun provideGalleryAdapter(): RecyclerView.Adapter<*> =
        GalleryAdapter(
            imageLoader = imageLoader,
            durationFormatter = durationFormatter,
            clickCallback = { galleryResource ->
                handleValidResource(galleryResource, ResourcePreviewAction(this))
            },
            longClickCallback = { thumbView, galleryResource ->
                if (!galleryViewModel.isPreviewInProgress()) {
                    handleValidResource(galleryResource, ThumbPreviewAction(this, thumbView, galleryResource))
                }
            }
        )

    /**
     * Scales to scale, runs doInTheMiddle at the smallest size, then scales back to 1 and runs
     * doOnEnd.
     */
    internal fun View.performClickAnimation(scale: Float, doInTheMiddle: () -> Unit, doOnEnd: () -> Unit) {
        animate()
            .setDuration(CLICK_DURATION_MS)
            .scaleX(scale)
            .scaleY(scale)
            .withEndAction {
                doInTheMiddle()
                animate()
                    .setDuration(CLICK_DURATION_MS)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .withEndAction {
                        doOnEnd()
                    }
            }
    }

    /**
     * Added to the activity's fragment manager, which is also where listenPreviewResult registers
     * for the result.
     */
    internal fun showPreview(args: PreviewArgs) {
        requireActivity().supportFragmentManager.addFragment(
            PreviewFragment.newInstance(args),
            "PreviewFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    /**
     * The action runs only for VALID_FILE. Broken and unsupported files show a toast, skipped when
     * the fragment has no context, and any other result is ignored.
     */
    private fun handleValidResource(galleryResource: GalleryResource, action: (GalleryResource) -> Unit) {
        when (galleryResource.validationResult) {
            // file exists and is valid
            MediaValidationResultType.VALID_FILE -> action.invoke(galleryResource)

            MediaValidationResultType.BROKEN_FILE -> {
                context?.showTopToast(getString(R.string.err_gallery_broken_file))
            }

            // file format is not supported
            MediaValidationResultType.UNSUPPORTED_FORMAT -> {
                context?.showTopToast(getString(R.string.err_gallery_not_supported_file))
            }

            else -> {
                // do nothing
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The validation chunk size is set to the column count; for example, 3 columns give chunks
        // of 3.
        val columnsNumber = requireActivity().getColumnsNumber(R.attr.galleryColumnsNumber)
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).apply {
            layoutManager = GridLayoutManager(context, columnsNumber)
            adapter = provideGalleryAdapter()
            addOnScrollListener(galleryScrollListener)
        }
        galleryViewModel.setSizeOfValidationChunk(columnsNumber)

        // Both registrations use viewLifecycleOwner, so they end with the view and are made again
        // when the view is recreated.
        observeGalleryResources()
        listenPreviewResult()
    }

    /**
     * Cleanup runs before super, while requireView still returns the view.
     */
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).apply {
            removeOnScrollListener(galleryScrollListener)
            adapter = null
        }
        super.onDestroyView()
    }

    override fun getViewsToApplyInsets(): Sequence<View> {
        return sequenceOf()
    }

    private fun observeGalleryResources() {
        galleryViewModel.galleryResources
            .nonNull()
            .observe(viewLifecycleOwner) { result ->
                when (result) {
                    is GalleryViewModel.GalleryResult.Empty -> onEmptyGallery()
                    is GalleryViewModel.GalleryResult.Content -> onGalleryResourcesReady(
                        result.isAlbumChanged,
                        result.picturesList
                    )
                }
            }
    }

    /**
     * Only results whose selection changed matter. The uri is matched against all loaded
     * resources, and an unknown uri is dropped silently.
     */
    private fun listenPreviewResult() {
        requireActivity().supportFragmentManager
            .setFragmentResultListener(
                previewRequestKey,
                viewLifecycleOwner
            ) { _, bundle ->
                bundle.getParcelable<PreviewResult>("KEY_PREVIEW_RESULT")?.apply {
                    if (selectionChanged) {
                        val galleryResource =
                            galleryViewModel.allGalleryResources.firstOrNull { it.sourceUri == uri }
                                ?: return@setFragmentResultListener
                        galleryPagerCallback?.changeSelection(galleryResource)
                    }
                }
            }
    }

    /**
     * The description is set to an empty string and only the title reflects the media type.
     */
    private fun onEmptyGallery() {
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.galleryEmptyView).apply {
            visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.galleryEmptyTitleView).text = provideEmptyTitleText()
            requireView().findViewById<TextView>(R.id.galleryEmptyDescriptionView).text = ""
        }
    }

    /**
     * Results arrive through the galleryResources observer, not as a return value.
     */
    override fun onRequestList(selectedAlbum: Album) {
        galleryViewModel.loadMediaFromGallery(galleryArgs.mode, galleryMediaType, selectedAlbum)
    }

    /**
     * Any media type other than VIDEO or IMAGE gets the generic empty text.
     */
    private fun provideEmptyTitleText() =
        when (galleryArgs.galleryMediaType) {
            GalleryMediaType.VIDEO -> getString(R.string.gallery_empty_video_list)
            GalleryMediaType.IMAGE -> getString(R.string.gallery_empty_image_list)
            else -> getString(R.string.gallery_empty_media_list)
        }

    /**
     * Runs after state restoration each time the view is created, so serial numbers are switched
     * on for the new view.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        invalidateState()
    }

    /**
     * Items removed from the gallery are first cleared from the parent's selection. The scroll to
     * top runs in the submitList commit callback, after the new list has been applied.
     */
    private fun onGalleryResourcesReady(isAlbumChanged: Boolean, galleryResources: List<GalleryResource>) {
        galleryViewModel.removedGalleryResources
            .takeUnless { it.isEmpty() }
            ?.let { galleryPagerCallback?.clearSelections(it) }
        adapter.submitList(galleryResources) {
            if (isAlbumChanged) {
                scrollRecyclerViewToTop()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.galleryEmptyView).visibility = View.GONE
    }

    /**
     * The safe cast means no scroll happens if the layout manager is not a grid.
     */
    private fun scrollRecyclerViewToTop() {
        (requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).layoutManager as? GridLayoutManager)
            ?.scrollToPositionWithOffset(0, 0)
    }

    private fun invalidateState() {
        showSerialNumbers()
    }

    /**
     * The flag makes later binds show numbers. Each attached child is then updated at once:
     * immediate is true for positions inside the visible range and false for attached children
     * outside it. The LinearLayoutManager cast holds because onViewCreated sets a
     * GridLayoutManager.
     */
    private fun showSerialNumbers() {
        adapter.serialNumberVisible = true
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).layoutManager as LinearLayoutManager
        for (i in 0 until requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).childCount) {
            requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).getChildAt(i)?.let {
                requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).getChildViewHolder(it) as? GalleryAdapter.ViewHolder
            }?.let { viewHolder ->
                val position = layoutManager.getPosition(viewHolder.itemView)
                val isOutside = position < layoutManager.findFirstVisibleItemPosition() || position > layoutManager.findLastVisibleItemPosition()
                viewHolder.setSerialNumberVisibility(visible = true, immediate = !isOutside)
            }
        }
    }
}
