/*
 * Runs a media picker screen with three parts: a ViewPager2 of video and image pages with tabs, an
 * album list that slides down from the title, and a bottom bar whose buttons send the selected
 * items' source URIs to an OnGalleryResultHandler. Selection state lives in GalleryPagerViewModel.
 * The fragment observes its LiveData and pushes album and selection changes into child pages,
 * which are recorded through the setCurrentPage callback. Back presses first close the album list,
 * then go to the current page, and only after that report an empty result. Selections are saved in
 * onPause and restored in onResume, after media data is prepared, which needs storage permissions.
 */
package com.fenriro.sdk.gallery.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.core.ui.ext.getPermissionsForStorage
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.shiftToBottomAnimator
import com.fenriro.sdk.core.ui.ext.shiftToTopAnimator
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.gallery.ui.album.AlbumAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.lang.ref.WeakReference

/**
 * Acts as the GalleryPagerCallback for its child pages, so every selection query or change from a
 * page goes through this fragment to the shared view model.
 */
internal class GalleryPagerFragment : SdkBaseFragment(), GalleryPagerCallback {

    private val galleryPagerViewModel: GalleryPagerViewModel by viewModel()

    /**
     * Passes this fragment as the injection parameter; AlbumAdapter uses this loader for album
     * thumbnails.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Read lazily from the bundle built by newInstance. The first access, in onCreate, throws
     * IllegalArgumentException with this message if the bundle holds no parcelable under
     * EXTRA_ARGUMENTS.
     */
    private val args: GalleryPagerArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireNotNull(
            requireArguments().getParcelable(EXTRA_ARGUMENTS)
        ) { "'parcelable' data must be set!" }
    }

    /**
     * Holds every page ever passed to setCurrentPage, so an album change reaches all of them.
     * Being a set, a page that becomes current again is not added twice. It is emptied in
     * onDetach.
     */
    private val setOfPages = mutableSetOf<GalleryPage>()
    /**
     * Weakly held, so getCurrentPage returns null once the page object has been collected, and
     * callers use safe calls.
     */
    private var _currentPage: WeakReference<GalleryPage>? = null

    /**
     * Created enabled. onAttach registers it with this fragment as lifecycle owner, so the
     * dispatcher removes it when the fragment is destroyed.
     */
    private val backPressedCallback = object : OnBackPressedCallback(
        true
    ) {
        override fun handleOnBackPressed() {
            // Close albums state if opened
            if (requireView().findViewById<FrameLayout>(R.id.albumsParentView).visibility == View.VISIBLE) {
                hideAlbums()
            } else if (getCurrentPage()?.onHandleBackPressed() == false) {
                // Disabling the callback lets later back presses fall through to the next handler
                // in the dispatcher.
                isEnabled = false
                resultHandler?.handleGalleryResult(args.mode, emptyList())
                // Selections are cleared only when leaving without a result.
                galleryPagerViewModel.clearSelectedItems()
            }
        }
    }

    private var resultHandler: OnGalleryResultHandler? = null

    /**
     * Shared by the autocut Next button and the common Next button. Taps are ignored while a
     * preview is in progress.
     */
    private val onNextButtonClick: (View) -> Unit = {
        if (!galleryPagerViewModel.isPreviewInProgress()) {
            val selectedItems = galleryPagerViewModel.selectedItems
            // For example, with minItems 2 and one item selected, the plural text for 2 is
            // formatted with 2 and shown as a top toast instead of returning a result.
            if (selectedItems.size < args.minItems) {
                requireContext().showTopToast(
                    String.format(
                        requireContext()
                            .resources
                            .getQuantityText(R.plurals.gallery_choose_at_least, args.minItems)
                            .toString(),
                        args.minItems
                    ),
                )
            } else {
                // Reports under args.mode, in the order of the view model's selectedItems list.
                resultHandler?.handleGalleryResult(args.mode,
                    selectedItems.map { it.sourceUri })
            }
        }
    }

    override val layoutId: Int = R.layout.fragment_gallery_pager

    /**
     * Only the title container receives the window insets handled by SdkBaseFragment.
     */
    override fun getViewsToApplyInsets(): Sequence<View> = sequenceOf(requireView().findViewById(R.id.galleryTitleViewContainer))

    fun getResultHandler(): OnGalleryResultHandler? {
        return resultHandler
    }

    /**
     * Any handler set before attachment is overwritten when onAttach runs its own lookup.
     */
    fun setResultHandler(resultHandler: OnGalleryResultHandler?) {
        this.resultHandler = resultHandler
    }

    private fun getCurrentPage(): GalleryPage? = _currentPage?.get()

    private fun getAlbumsAdapter(): AlbumAdapter? {
        // Returns null if the view holds no AlbumAdapter, for example after onDestroyView has
        // cleared it.
        return requireView().findViewById<RecyclerView?>(R.id.albumsRecyclerView)?.adapter as? AlbumAdapter
    }


    private fun getPagerAdapter(): GalleryPagerAdapter? {
        return requireView().findViewById<ViewPager2>(R.id.galleryViewPager).adapter as? GalleryPagerAdapter
    }

    /**
     * Returns null outside autocut mode, because setupBottomViews only installs this adapter when
     * autocut is supported.
     */
    private fun getSelectedItemsAdapter(): GallerySelectedItemsAdapter? {
        return requireView().findViewById<RecyclerView>(R.id.selectedItemsRecyclerView).adapter as? GallerySelectedItemsAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes mode and maxItems to the view model before any view exists. This is also where
        // args is first read.
        galleryPagerViewModel.initArgs(args.mode, args.maxItems)
    }

    /**
     * Records the page and brings it up to date: first with the currently selected album, then
     * with the height of the bottom bar, then with the current selections.
     */
    override fun setCurrentPage(page: GalleryPage) {
        setOfPages.add(page)
        _currentPage = WeakReference(page)
        galleryPagerViewModel.selectedAlbum.value?.let { getCurrentPage()?.onRequestList(it) }

        val galleryNextParentView = requireView().findViewById<View>(R.id.galleryNextParentView)
        // If the bottom bar already has a valid layout, its height is final and is passed on at
        // once; otherwise the code waits for the next layout pass.
        if (ViewCompat.isLaidOut(galleryNextParentView) && !galleryNextParentView.isLayoutRequested)
            getCurrentPage()?.onHandleLayoutChanges(galleryNextParentView.height)
        else
            galleryNextParentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removes itself first, so only the first layout after registration is
                    // reported, and the height is read from the bar after that layout.
                    v.removeOnLayoutChangeListener(this)
                    getCurrentPage()?.onHandleLayoutChanges(galleryNextParentView.height)
                }
            })

        galleryPagerViewModel.selectionsData.value?.let { selections ->
            getCurrentPage()?.onUpdateSelections(selections)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Looks for a handler on the parent fragment first, then on the host context, usually the
        // activity.
        resultHandler = when {
            parentFragment is OnGalleryResultHandler -> {
                parentFragment as OnGalleryResultHandler
            }
            getContext() is OnGalleryResultHandler -> {
                getContext() as OnGalleryResultHandler
            }
            else -> {
                if (getContext() == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(
                        javaClass.simpleName,
                        "Can not get " + OnGalleryResultHandler::class.java.simpleName + " callback"
                    )
                }
                // With no handler, every result call below becomes a no-op through its safe call.
                null
            }
        }
        // Registered on each attach. Because the callback is tied to this fragment's lifecycle,
        // the dispatcher removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onDetach() {
        super.onDetach()
        resultHandler = null
        // Drops the page references so pages from the old child fragments are not called after the
        // fragment detaches.
        setOfPages.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: adapters and button groups must exist before observeData runs, because
        // LiveData can deliver stored values at once and updateSelection touches these views.
        setupBottomViews()
        setupGalleryTypesViewPager()
        setupClickListeners()
        setupAlbumsListView()
        observeData()
        updateTitleMargin()
    }

    /**
     * Shows exactly one of the two bottom layouts: the autocut group with a horizontal list of
     * selected items, or the common Next button group.
     */
    private fun setupBottomViews() {
        if (galleryPagerViewModel.isAutoCutSupported()) {
            requireView().findViewById<Group>(R.id.autocutGroup).isVisible = true
            val imageLoader: ImageLoader by inject { parametersOf(this) }
            val durationFormatter: DurationFormatter by inject(
                qualifier = named("galleryDurationFormatter")
            )
            requireView().findViewById<RecyclerView>(R.id.selectedItemsRecyclerView).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.selectedItemsRecyclerView).adapter =
                GallerySelectedItemsAdapter(imageLoader, durationFormatter) {
                    changeSelection(it)
                }
        } else {
            requireView().findViewById<Group>(R.id.commonBottomButtonsGroup).isVisible = true
        }
    }

    private fun setupClickListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.galleryBackView)
            .setOneFirePerIntervalClickListener {
                // Sends the back icon through the dispatcher, so it follows the same album, page
                // and result logic as a system back press.
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        if (galleryPagerViewModel.isAutoCutSupported()) {
            requireView().findViewById<TextView>(R.id.autocutButtonView).setOnClickListener {
                if (!galleryPagerViewModel.isPreviewInProgress()) {
                    val selectedItems = galleryPagerViewModel.selectedItems
                    if (selectedItems.size < args.minItems) {
                        requireContext().showTopToast(
                            String.format(
                                requireContext()
                                    .resources
                                    .getQuantityText(R.plurals.gallery_choose_at_least, args.minItems)
                                    .toString(),
                                args.minItems
                            ),
                        )
                    } else {
                        // Always reports under OpenGalleryMode.AUTOCUT, whatever args.mode is,
                        // after the same minItems check as the Next button.
                        resultHandler?.handleGalleryResult(OpenGalleryMode.AUTOCUT,
                            selectedItems.map { it.sourceUri })
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.autocutNextButtonView)
                .setOneFirePerIntervalClickListener(
                    onClick = onNextButtonClick
                )
        } else {
            requireView().findViewById<TextView>(R.id.galleryNextButtonView)
                .setOneFirePerIntervalClickListener(
                    onClick = onNextButtonClick
                )
        }

        requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
            .setOneFirePerIntervalClickListener {
                // Tapping the title opens the album list if it is hidden and closes it if it is
                // visible.
                if (requireView().findViewById<FrameLayout>(R.id.albumsParentView).visibility == View.VISIBLE) {
                    hideAlbums()
                } else {
                    showAlbums()
                }
            }
    }

    override fun onPause() {
        // Saves before super.onPause so selections survive leaving the screen. onResume restores
        // them.
        galleryPagerViewModel.saveSelectedItems()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Storage permissions are checked on every resume, since they can be revoked while the app
        // is in the background. Without them, the activity's back stack is popped.
        if (requireActivity().permissionsGranted(getPermissionsForStorage())) {
            galleryPagerViewModel.prepareMediaData(getAllMediaAlbumTitle())
        } else {
            requireActivity().supportFragmentManager.popBackStack()
        }
        // Runs after prepareMediaData has been started, so restored selections are applied on top
        // of freshly requested media.
        galleryPagerViewModel.restoreSelectedItems()
    }

    private fun setupAlbumsListView() {
        // attachToRoot is true, so the album layout becomes a child of galleryAlbumsListContainer,
        // and its views are then found through requireView.
        layoutInflater.inflate(
            R.layout.view_albums_list,
            requireView().findViewById(R.id.galleryAlbumsListContainer),
            true
        )
        // Once laid out, the overlay is moved up by its own height, for example a 600 px overlay
        // gets translationY -600. It stays there until showAlbums animates it.
        requireView().findViewById<FrameLayout>(R.id.albumsParentView)
            .doOnLayout { view ->
                view.translationY = -view.measuredHeight.toFloat()
            }

        requireView().findViewById<RecyclerView>(R.id.albumsRecyclerView)
            .also { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                // Picking an album updates the view model and then toggles the overlay. Since the
                // list was visible, this closes it.
                recyclerView.adapter = AlbumAdapter(imageLoader) { album ->
                    galleryPagerViewModel.setAlbumSelected(album)
                    toggleAlbums()
                }
            }
    }

    private fun observeData() {
        // All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and register again on the next onViewCreated.
        with(galleryPagerViewModel) {
            albumsList.observe(viewLifecycleOwner) { albums ->
                getAlbumsAdapter()?.submitList(albums)
            }
            selectedAlbum.observe(viewLifecycleOwner) { album ->
                requireView().findViewById<TextView>(R.id.galleryTitleView).text = album.title
                // Every registered page reloads for the new album, not just the current one, so
                // switching tabs later shows matching content.
                setOfPages.forEach { page ->
                    page.onRequestList(album)
                }
            }
            selectionsData.observe(viewLifecycleOwner) { selections ->
                getCurrentPage()?.onUpdateSelections(selections)
                updateSelection()
            }

            selectionErrorData.observe(viewLifecycleOwner, object :
                Observer<Event<Int>> {
                override fun onChanged(event: Event<Int>) {
                    // The event content is used only when getContentIfNotHandled returns non-null.
                    // The value serves as both plural quantity and format argument: with 5, the
                    // plural form for 5 is chosen and 5 is inserted.
                    event?.getContentIfNotHandled()?.let { pluralId ->
                        context?.let { ctx ->
                            val message = resources.getQuantityString(
                                R.plurals.err_gallery_limit_selected, pluralId, pluralId
                            )
                            ctx.showTopToast(message)
                        }
                    }
                }
            })
        }
    }

    /**
     * The arrow flips first. The title is not clickable during the 250 ms animation, so a second
     * tap cannot start an overlapping one. The overlay is hidden only after the animation ends.
     */
    private fun hideAlbums() {
        requireView().findViewById<ImageView>(R.id.galleryTitleArrowView).setImageResource(
            R.drawable.ic_arrow_down_with_top_space
        )
        animate(
            animators = arrayOf(requireView().findViewById<FrameLayout>(R.id.albumsParentView).shiftToTopAnimator()),
            duration = 250L,
            onStart = {
                requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).isClickable =
                    false
            },
            onEnd = {
                requireView().findViewById<LinearLayout?>(R.id.galleryTitleViewContainer)
                    ?.isClickable = true
                requireView().findViewById<FrameLayout?>(R.id.albumsParentView)?.isVisible = false
            },
        )
    }

    private fun showAlbums() {
        // Asks the view model for fresh albums before each opening, and the albumsList observer
        // fills the adapter.
        galleryPagerViewModel.prepareAlbums()
        requireView().findViewById<ImageView>(R.id.galleryTitleArrowView).setImageResource(
            R.drawable.ic_arrow_up_with_top_space
        )
        // Visibility is set in onStart so the overlay is on screen while it slides. The title
        // becomes clickable again in onEnd.
        animate(
            animators = arrayOf(requireView().findViewById<FrameLayout>(R.id.albumsParentView).shiftToBottomAnimator()),
            duration = 250L,
            onStart = {
                requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible = true
                requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).isClickable =
                    false
            },
            onEnd = {
                requireView().findViewById<LinearLayout?>(R.id.galleryTitleViewContainer)
                    ?.isClickable = true
            },
        )
    }

    private fun getAllMediaAlbumTitle(): String {
        return resources.getString(R.string.gallery_album_all_media)
    }

    private fun toggleAlbums() {
        if (requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible) {
            hideAlbums()
        } else {
            showAlbums()
        }
    }

    private fun setupGalleryTypesViewPager() {
        // Video is added before image, so with both supported the pages run video then image. The
        // list's order sets the tab positions and names.
        val mediaTypes = mutableListOf<MediaType>()
        if (args.supportsVideo) {
            mediaTypes.add(MediaType.Video)
        }
        if (args.supportsImage) {
            mediaTypes.add(MediaType.Image)
        }
        // Pages are child fragments tied to the view lifecycle, so they are torn down with this
        // fragment's view rather than with the fragment.
        requireView().findViewById<ViewPager2>(R.id.galleryViewPager).adapter =
            GalleryPagerAdapter(
                mode = args.mode,
                fragmentManager = childFragmentManager,
                lifecycle = viewLifecycleOwner.lifecycle,
                mediaTypes = mediaTypes.toList(),
            )
        // Tab colors are applied before the mediator creates the tabs.
        setupTextColorsOnTabs()
        setupPageTabs()
        // With a single media type, for example images only, there is one page and the tabs are
        // hidden.
        requireView().findViewById<TabLayout>(R.id.galleryTabs).isVisible =
            args.supportsVideo && args.supportsImage
    }

    override fun onDestroyView() {
        with(requireView()) {
            // Clears the adapters while the view still exists, before super.onDestroyView, so the
            // view and its adapters do not keep references to each other.
            findViewById<ViewPager2>(R.id.galleryViewPager).adapter = null
            findViewById<RecyclerView>(R.id.albumsRecyclerView).adapter = null
            findViewById<RecyclerView>(R.id.selectedItemsRecyclerView).adapter = null
        }
        super.onDestroyView()
    }

    /**
     * Each of the three callback methods only delegates to the view model, which owns the
     * selection rules, such as maxItems and its limit error event.
     */
    override fun changeSelection(item: GalleryResource) {
        galleryPagerViewModel.updateSelection(item)
    }

    override fun clearSelections(items: List<GalleryResource>?) {
        galleryPagerViewModel.clearSelections(items)
    }

    override fun isSelected(item: GalleryResource): Boolean {
        return galleryPagerViewModel.isSelected(item)
    }

    private fun setupPageTabs() {
        // Each tab takes its title from the adapter's media type at the same position. It gets an
        // empty string if the adapter or the type is missing.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.galleryTabs),
            requireView().findViewById<ViewPager2>(R.id.galleryViewPager)
        ) { tab, position ->
            tab.text =
                getPagerAdapter()?.mediaTypes?.get(position)
                    ?.let { getTabName(it) } ?: ""
        }.attach()
    }

    private fun setupTextColorsOnTabs() {
        // Resolves the theme attribute to a color resource. If no color state list results, the
        // tab colors are left unchanged.
        ContextCompat.getColorStateList(
            requireContext(),
            requireContext().getResIdFromAttr(R.attr.galleryTabTextColors)
        )
            ?.let {
                requireView().findViewById<TabLayout>(R.id.galleryTabs).setTabTextColors(it)
            }
    }

    /**
     * Adds right margin to the title to leave room for the album arrow view.
     */
    private fun updateTitleMargin() {
        (requireView().findViewById<TextView>(R.id.galleryTitleView).layoutParams as ViewGroup.MarginLayoutParams).apply {
            val margin =
                resources.getDimensionPixelSize(R.dimen.album_arrow_margin)
            rightMargin = margin
        }.also { params ->
            requireView().findViewById<TextView>(R.id.galleryTitleView).layoutParams = params
        }
    }

    private fun getTabName(mediaType: MediaType): String {
        return when (mediaType) {
            MediaType.Image -> getString(R.string.gallery_tab_title_image)
            MediaType.Video -> getString(R.string.gallery_tab_title_video)
            else -> throw IllegalArgumentException("Unknown MediaType for Gallery")
        }
    }

    private fun updateSelection() {
        val selectedItems = galleryPagerViewModel.selectedItems
        val selectionSize = selectedItems.size
        // Because all on an empty list returns true, zero items give VIDEO. The description
        // ignores the type at zero. One video plus one image gives MIX.
        val galleryMediaType: GalleryMediaType = when {
            selectedItems.all { it is VideoGalleryResource } -> GalleryMediaType.VIDEO
            selectedItems.all { it is ImageGalleryResource } -> GalleryMediaType.IMAGE
            else -> GalleryMediaType.MIX
        }
        // For example, with minItems 2, one item gives false and two give true.
        val isNextPageAvailable = selectionSize >= args.minItems

        updateSelectionDescription(selectionSize, galleryMediaType)
        updateNextButtonVisibility(isNextPageAvailable)
        switchBackIcon(isNextPageAvailable)
        // Selected Items are only available when autocut flow is active
        if (galleryPagerViewModel.isAutoCutSupported()) {
            // Skipped outside autocut, where no selected-items adapter is installed.
            updateSelectedItemsList(selectedItems)
        }
    }

    private fun updateSelectionDescription(
        selectionSize: Int,
        mediaType: GalleryMediaType,
    ) {
        if (galleryPagerViewModel.isAutoCutSupported()) {
            // In autocut mode the count goes into the Next button label, for example 3 selected
            // gives gallery_next_amount formatted with 3. Otherwise it goes into the description
            // text.
            if (selectionSize == 0) {
                requireView().findViewById<TextView>(R.id.autocutNextButtonView)
                    .setText(R.string.gallery_next)
            } else {
                requireView().findViewById<TextView>(R.id.autocutNextButtonView).text =
                    getString(R.string.gallery_next_amount, selectionSize)
            }
        } else {
            requireView().findViewById<TextView>(R.id.gallerySelectionDescription).text =
                if (selectionSize == 0) getString(R.string.gallery_selection_count_default)
                else mediaType.buildSelectionText(requireContext(), selectionSize)
        }
    }

    private fun updateNextButtonVisibility(
        isNextPageAvailable: Boolean,
    ) {
        if (galleryPagerViewModel.isAutoCutSupported()) {
            // Only the activated state changes, which the button drawables can use to look
            // enabled. The buttons stay clickable, and their handlers check minItems again.
            requireView().findViewById<TextView>(R.id.autocutNextButtonView).isActivated =
                isNextPageAvailable
            requireView().findViewById<TextView>(R.id.autocutButtonView).isActivated =
                isNextPageAvailable
        } else {
            requireView().findViewById<TextView>(R.id.galleryNextButtonView).isActivated =
                isNextPageAvailable
        }
    }

    private fun switchBackIcon(
        isNextPageAvailable: Boolean,
    ) {
        requireView().findViewById<AppCompatImageView>(R.id.galleryBackView).isActivated =
            isNextPageAvailable
    }

    private fun updateSelectedItemsList(selectedItems: List<GalleryResource>) {
        // A new list instance is submitted, because ListAdapter ignores a submitList call that
        // passes the list it already holds.
        val list = ArrayList(selectedItems)
        getSelectedItemsAdapter()?.also { adapter ->
            val newListIsBig = selectedItems.size > (adapter.currentList?.size ?: 0)
            adapter.submitList(list) {
                if (newListIsBig) {
                    requireView().findViewById<RecyclerView>(R.id.selectedItemsRecyclerView)
                        .scrollToPosition(list.size - 1)
                }
            }
        }
    }

    companion object {
        const val TAG = "GalleryContainer"
        const val EXTRA_ARGUMENTS = "EXTRA_ARGUMENTS"

        /**
         * Stores the args under EXTRA_ARGUMENTS, the key the lazy args property reads back.
         */
        fun newInstance(args: GalleryPagerArgs) =
            GalleryPagerFragment().apply {
                arguments = bundleOf(EXTRA_ARGUMENTS to args)
            }
    }
}
