/*
 * Shows a bottom-sheet dialog for browsing audio categories and tracks, previewing them, and
 * passing a chosen track to a host callback. A Koin view model drives it: observeData subscribes
 * to the view model's live data, and each UI state is drawn by setLoadingStatus, setContentData
 * and setSearchQuery. Actions from the list adapter, the search field and the buttons go back into
 * view-model methods. onViewCreated builds the footer adapter before the dialog's show listener
 * sizes the sheet and wires the views, and initViews relies on that order. A track is handed over
 * only after doIfTrackValid accepts it, and then the sheet dismisses itself.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.AudioBrowserConfig
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.ContentData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackSource
import com.fenriro.sdk.audiobrowser.ext.toTrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.getDescription
import com.fenriro.sdk.core.ext.whenStateAtLeast
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.hide
import com.fenriro.sdk.core.ui.ext.removeDecorations
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.ext.setVisibleOrInvisibleWithAlpha
import com.fenriro.sdk.core.ui.ext.showInfoAlertDialog
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.core.ui.widget.ThrobberView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class AudioBrowserBottomSheet : BottomSheetDialogFragment() {

    private val viewModel: AudioBrowserViewModel by viewModel()
    /**
     * Resolved lazily with the activity's base context as a Koin parameter. It is first read when
     * trackDataAdapter is built, so it needs an attached activity.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }
    /**
     * Set in onAttach and cleared in onDetach. While it is null, applyTrack still dismisses the
     * sheet, but the chosen track goes nowhere because of the safe call.
     */
    private var trackDataHandler: OnMusicTrackHandler? = null
    /**
     * Picked by API level: READ_MEDIA_AUDIO on API 33 and up, READ_EXTERNAL_STORAGE below that.
     * The same value is used for the check, the rationale test and the request.
     */
    private val myLibraryPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Assigned in onViewCreated. initViews and every setLoadingStatus branch read it, so they must
     * not run before that point.
     */
    private lateinit var trackFooterAdapter: ReposLoadStateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creation fails with IllegalAccessException when the view model reports the feature as
        // unsupported, so the sheet can never be shown in that case.
        if (!viewModel.supportsAudioBrowser) {
            throw IllegalAccessException("Feature Audio Browser is not allowed in your plan")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Looks for the handler on the parent fragment first, then on the host context. If neither
        // implements it, the failure is logged and the handler stays null.
        trackDataHandler = if (parentFragment is OnMusicTrackHandler) {
            parentFragment as OnMusicTrackHandler
        } else if (this.context is OnMusicTrackHandler) {
            this.context as OnMusicTrackHandler
        } else {
            if (this.context == null) {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            } else {
                Log.wtf(javaClass.simpleName, "Can not get ${OnMusicTrackHandler::class.java.simpleName} callback")
            }
            null
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so that a detached sheet keeps no reference to its host.
        trackDataHandler = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Back presses go to the view model instead of the default cancel, so in-sheet navigation
        // can consume them. The close button and the LOCAL permission-dialog branch also go
        // through this path via dialog.onBackPressed.
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            override fun onBackPressed() {
                viewModel.handleBackPressed()
            }
        }
        // Runs once the dialog shows, when the content view and design_bottom_sheet exist. That is
        // why requireView inside initViews succeeds here.
        dialog.setOnShowListener {

            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)

            bottomSheet?.let {
                val displayMetrics = it.resources.displayMetrics
                val screenHeight = displayMetrics.heightPixels
                // The sheet height is a fraction of the screen height; for example, 2400 px × 0.7
                // gives 1680 px. Setting the peek height to the same value makes the sheet open at
                // that full height instead of a smaller peek.
                val desiredHeight = (screenHeight * DISPLAY_HEIGHT_PERCENT).toInt()
                it.layoutParams.height = desiredHeight
                it.requestLayout()
                val behavior = BottomSheetBehavior.from(it)
                behavior.peekHeight = desiredHeight
            }

            initViews()
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_audio_browser, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The footer row's callback asks the view model for the next page. It is created here,
        // before the show listener runs initViews, which puts it into the ConcatAdapter.
        trackFooterAdapter = ReposLoadStateAdapter {
            viewModel.loadMoreTracks()
        }
        observeData()
    }

    private fun initViews() {
        // Returns silently if the fragment is no longer attached.
        val context = context ?: return

        requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).layoutManager =
            LinearLayoutManager(context)
        // Track rows come first and the footer adapter second, so the loading or load-more
        // placeholder always sits below the list.
        requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).adapter =
            ConcatAdapter(trackDataAdapter, trackFooterAdapter)

        // Every text change in the search field goes to viewModel.performSearch through
        // searchQueryTextListener.
        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).setTextListener(0, searchQueryTextListener)
        requireView().findViewById<AppCompatImageView>(R.id.audioBrowserCloseView).setOneFirePerIntervalClickListener {
            dialog?.onBackPressed()
        }

        requireView().findViewById<AppCompatImageView>(R.id.audioBrowserLibraryView).setOneFirePerIntervalClickListener {
            viewModel.askLibraryPermissions()
        }

        // Disable item animation for rv
        (requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).itemAnimator as? SimpleItemAnimator)?.apply {
            addDuration = 0L
            removeDuration = 0L
            changeDuration = 0L
        }

        requireView().findViewById<TextView>(R.id.audioBrowserCameraTrackResetBtn).setOneFirePerIntervalClickListener {
            viewModel.resetActiveAudioTrack()
        }
        requireView().findViewById<Button>(R.id.audioBrowserConnectionErrorBtn).setOneFirePerIntervalClickListener {
            viewModel.retryLastOperation()
        }
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so all updates stop once the view is
     * destroyed.
     */
    private fun observeData() {


        // Connection changes are passed back into the view model, which turns them into state,
        // retry or toast events.
        viewModel.connectionLiveData.observe(viewLifecycleOwner) { connectionState ->
            viewModel.handleInternetConnection(connectionState)
        }

        viewModel.currentStateData.observe(viewLifecycleOwner) { uiState ->
            if (uiState == null) {
                // A null UI state ends the browser, and nothing below runs for that emission.
                dismiss()
                return@observe
            }

            // The close icon is activated only at the top-level category list, meaning a
            // Categories content with no current category.
            requireView().findViewById<AppCompatImageView>(R.id.audioBrowserCloseView).isActivated =
                uiState.contentData is ContentData.Categories && uiState.contentData.category == null
            // Loading status is drawn first, then title and hint, then the search text. A
            // downloaded track is applied last, and applyTrack may dismiss the sheet.
            setLoadingStatus(uiState.loadingStatus, uiState.contentData, uiState.lastChosenItem)
            setContentData(uiState.contentData)
            setSearchQuery(uiState.searchQuery)
            uiState.downloadedTrack?.let { applyTrack(it) }
        }

        viewModel.selectedTrackCurrentPosition.observe(viewLifecycleOwner) { ms ->
            val playTrackItemIdx = trackDataAdapter.currentList.indexOfFirst { it is BrowserTrackData.Track && it.isPlaying }
            val holder = requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).findViewHolderForLayoutPosition(playTrackItemIdx)
            (holder as? AudioBrowserAdapter.TrackViewHolder)?.updatePlayingProgress(ms)
        }

        viewModel.askLibraryPermissions.observe(viewLifecycleOwner) {
            // The event is consumed once, so a re-delivered value does not start a second
            // permission flow.
            if (it?.getContentIfNotHandled() == true) {
                checkLibraryPermissions()
            }
        }

        // The args are read lazily here. The active-track banner is only bound when the args ask
        // for it; otherwise the container keeps its layout visibility.
        if (args.observeActiveAudioTrack) {
            viewModel.activeAudioTrack.observe(viewLifecycleOwner) { track ->
                requireView().findViewById<TextView>(R.id.audioBrowserCameraTrackName).text = track?.title
                requireView().findViewById<ConstraintLayout>(R.id.audioBrowserCameraTrackContainer).isVisible = track != null
            }
        }
        viewModel.connectionToastEvent.observe(viewLifecycleOwner) { show ->
            if (show?.getContentIfNotHandled() == true) {
                context?.showTopToast(R.string.audio_browser_connection_error_toast)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Preview playback resumes when the sheet returns to the foreground and stops in onPause
        // before the superclass call.
        viewModel.resumeSelectedTrack()
    }

    override fun onPause() {
        viewModel.stopPlayback()
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The view model is told about closing before the framework finishes dismissal.
        viewModel.onClose()
        super.onDismiss(dialog)
    }

    /**
     * Three outcomes: if the permission is already granted, the library opens. If the system wants
     * a rationale, the explanation dialog comes first. Otherwise the system permission request is
     * launched directly.
     */
    private fun checkLibraryPermissions() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                myLibraryPermission
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.openLibrary()
        } else if (requireActivity().shouldShowRequestPermissionRationale(myLibraryPermission)) {
            showPermissionDescriptionDialog()
        } else {
            requestLibraryPermissionsLauncher.launch(myLibraryPermission)
        }
    }

    /**
     * The first block launches the permission request. The second closes the sheet through the
     * back-press path, but only in LOCAL config; in other configs the sheet stays open.
     */
    private fun showPermissionDescriptionDialog() {
        childFragmentManager.showInfoAlertDialog(
            messageId = getString(R.string.permission_library_description_message),
            positiveButtonText = getString(R.string.permission_dialog_allow),
            block1 = {
                requestLibraryPermissionsLauncher.launch(myLibraryPermission)
            },
            block2 = {
                if (viewModel.audioBrowserConfig == AudioBrowserConfig.LOCAL) {
                    dialog?.onBackPressed()
                }
            },
        )
    }

    /**
     * Registered as a property initializer, so registration happens during fragment construction
     * as the Activity Result API requires. A denial dismisses the sheet only in LOCAL config.
     */
    private val requestLibraryPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                viewModel.openLibrary()
            } else {
                if (viewModel.audioBrowserConfig == AudioBrowserConfig.LOCAL) {
                    dismiss()
                }
            }
        }

    /**
     * The two error panels are used one at a time. A connection error shows the retry panel with
     * its button, hides the throbber and the search field, and hides the generic error text. Any
     * other error hides the retry panel and shows errorView with the exception's message and its
     * icon above the text.
     */
    private fun showError(error: TrackLoadingException) {
        if (error is TrackLoadingException.ConnectionError) {
            requireView().findViewById<TextView>(R.id.errorView).isGone = true
            requireView().findViewById<LinearLayout>(R.id.audioBrowserConnectionErrorView).setVisibleOrGoneWithAlpha(true)
            requireView().findViewById<Button>(R.id.audioBrowserConnectionErrorBtn).isVisible = true
            requireView().findViewById<ThrobberView>(R.id.audioBrowserConnectionErrorProgressBar).isGone = true
            requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isGone = true
        } else {
            requireView().findViewById<LinearLayout>(R.id.audioBrowserConnectionErrorView).isGone = true
            requireView().findViewById<TextView>(R.id.errorView).apply {
                setVisibleOrGoneWithAlpha(true)
                setText(error.messageResId)
                setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    error.iconResId,
                    0,
                    0
                )
            }
        }
    }

    /**
     * LazyThreadSafetyMode.NONE assumes main-thread access only. The adapter is built on first use
     * in initViews or an observer, and reads args and view-model helpers at that moment.
     */
    private val trackDataAdapter: AudioBrowserAdapter by lazy(LazyThreadSafetyMode.NONE) {
        AudioBrowserAdapter(
            imageLoader,
            trackAdapterCallback,
            viewModel.durationFormatter,
            viewModel.trackDataValidator,
            args.minTrackDurationMs
        )
    }
    /**
     * Receives row actions from the adapter and forwards most of them to the view model.
     */
    private val trackAdapterCallback = object : AudioBrowserAdapter.ActionCallback {
        override fun onTrackSelected(data: BrowserTrackData.Track) {
            // A REMOTE track is downloaded first; the finished file comes back as
            // uiState.downloadedTrack, and the state observer then calls applyTrack. Any other
            // source is validated and applied at once.
            if (data.durationTrackData.source == TrackSource.REMOTE) viewModel.downloadTrack(data) else
            applyTrack(data.durationTrackData)
        }

        override fun onStartDownloading(data: BrowserTrackData.Track) {
            viewModel.downloadTrack(data)
        }

        override fun onCancelDownloading(data: BrowserTrackData.Track) {
            viewModel.cancelDownloadingTrack(data)
        }

        override fun onOpenCategory(data: BrowserTrackData.Category) {
            viewModel.openCategory(data)
        }

        override fun onTogglePlayback(data: BrowserTrackData.Track) {
            // Preview only starts or stops for tracks that pass the same validation used when
            // applying a track.
            doIfTrackValid(data.durationTrackData) {
                viewModel.togglePlayback(data)
            }
        }

        override fun onStartCurrentTrackPositionChange() {
            // A seek gesture pauses playback at its start, moves the position on each change, and
            // resumes playback when it ends.
            viewModel.pauseSelectedTrack()
        }

        override fun onCurrentTrackPositionChanged(positionMs: Long) {
            viewModel.setSelectedTrackPosition(positionMs)
        }

        override fun onStopCurrentTrackPositionChange() {
            viewModel.resumeSelectedTrack()
        }
    }

    /**
     * On valid input, the handler receives the converted track and the sheet closes. If the
     * handler is null, the sheet still closes.
     */
    private fun applyTrack(track: DurationTrackData) {
        doIfTrackValid(track) {
            trackDataHandler?.handleMusicTrack(track.toTrackData())
            dismiss()
        }
    }

    /**
     * Only LOCAL tracks are checked, by URI against args.minTrackDurationMs; other sources count
     * as ACCEPTABLE. On rejection, a toast shows the result's description. If the description is
     * null, the method returns with no toast and no action.
     */
    private fun doIfTrackValid(track: DurationTrackData, action: (DurationTrackData) -> Unit) {
        val validationResult = if (track.source == TrackSource.LOCAL) {
            viewModel.trackDataValidator.validateByUri(track.uri, args.minTrackDurationMs)
        } else {
            TrackDataValidationResult.ACCEPTABLE
        }
        if (validationResult != TrackDataValidationResult.ACCEPTABLE) {
            requireContext().showTopToast(validationResult.getDescription(requireContext()) ?: return)
        } else {
            action(track)
        }
    }

    internal companion object {
        const val TAG = "AudioBrowserBottomSheet"
        /**
         * Fraction of the screen height used for both the sheet height and its peek height.
         */
        private const val DISPLAY_HEIGHT_PERCENT = 0.7
        /**
         * @param args provides args that can change the audio browser behaviour
         * @see AudioBrowserArgs.minTrackDurationMs
         */
        fun newInstance(args: AudioBrowserArgs) = AudioBrowserBottomSheet().apply {
            // This key must match the one read by the args delegate; a missing value there throws
            // IllegalArgumentException.
            arguments = bundleOf("EXTRA_AUDIO_BROWSER_ARGS" to args)
        }
    }

    /**
     * Lazy with no synchronization. It is read first by observeData, the track adapter or
     * validation, all of which run after arguments are set by newInstance.
     */
    private val args: AudioBrowserArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<AudioBrowserArgs>("EXTRA_AUDIO_BROWSER_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    private val searchQueryTextListener = { query: String ->
        viewModel.performSearch(query)
    }

    /**
     * Existing decorations are removed first, so repeated calls never stack dividers. The divider
     * is chosen from the first list item: categories use a category or sub-category attribute
     * depending on hasSubCategories, tracks use the track attribute, and an empty list falls back
     * to the default drawable.
     */
    private fun applyDivider(tracksType: BrowserTrackData?) {
        requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).removeDecorations()

        val dividerId = when (tracksType) {
            is BrowserTrackData.Category -> {
                if (tracksType.trackCategory.hasSubCategories) {
                    requireContext().getResIdFromAttr(R.attr.audioBrowserCategoryItemDividerDrawable)
                } else {
                    requireContext().getResIdFromAttr(R.attr.audioBrowserSubCategoryItemDividerDrawable)
                }
            }

            is BrowserTrackData.Track -> requireContext().getResIdFromAttr(R.attr.audioBrowserTrackItemDividerDrawable)

            else -> R.drawable.bg_track_item_divider
        }
        // A zero id from the attribute lookup means no divider is added.
        if (dividerId != 0) {
            ResourcesCompat.getDrawable(
                requireContext().resources,
                dividerId,
                requireContext().theme
            )?.let { drawable ->
                val decoration = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
                decoration.setDrawable(drawable)
                requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).addItemDecoration(decoration)
            }
        }
    }

    /**
     * Each branch except Error updates views inside the submitList commit callback, so the changes
     * land after the list diff is applied. whenStateAtLeast(CREATED) gates that work.
     */
    private fun setLoadingStatus(
        loadingStatus: LoadingStatus,
        contentData: ContentData,
        lastChosenItem: BrowserTrackData?
    ) {
        when (loadingStatus) {
            is LoadingStatus.InProgress -> {
                trackDataAdapter.submitList(emptyList<BrowserTrackData>()) {
                    whenStateAtLeast(Lifecycle.State.CREATED) {
                        // A retry only swaps the retry button for the throbber inside the
                        // connection-error panel. A fresh load instead clears both error panels,
                        // shows the loading footer, and shows the search field in its
                        // non-activated state.
                        if (loadingStatus.isRetry) {
                            requireView().findViewById<ThrobberView>(R.id.audioBrowserConnectionErrorProgressBar).isVisible = true
                            requireView().findViewById<Button>(R.id.audioBrowserConnectionErrorBtn).isGone = true
                        } else {
                            requireView().findViewById<TextView>(R.id.errorView).setVisibleOrGoneWithAlpha(false)
                            requireView().findViewById<LinearLayout>(R.id.audioBrowserConnectionErrorView).setVisibleOrGoneWithAlpha(false)
                            trackFooterAdapter.placeholderState = PlaceholderState.Loading
                            requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isVisible = true
                            requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isActivated = false
                            requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).removeDecorations()
                        }
                    }
                }
            }

            is LoadingStatus.SuccessLoadMore -> {
                // A page append keeps the loading footer and leaves dividers and scroll position
                // untouched.
                trackDataAdapter.submitList(loadingStatus.trackList) {
                    whenStateAtLeast(Lifecycle.State.CREATED) {
                        requireView().findViewById<TextView>(R.id.errorView).setVisibleOrGoneWithAlpha(false)
                        requireView().findViewById<LinearLayout>(R.id.audioBrowserConnectionErrorView).setVisibleOrGoneWithAlpha(false)
                        trackFooterAdapter.placeholderState = PlaceholderState.Loading
                        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isVisible = true
                        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isActivated = false
                    }
                }
            }

            is LoadingStatus.Success -> {
                // The footer offers load-more only for track lists outside the library. For
                // example, tracks in a remote category get LoadMore, while library tracks,
                // categories or an empty list get Idle.
                val placeholderState =
                    if (loadingStatus.trackList.firstOrNull() is BrowserTrackData.Track) {
                        if (contentData is ContentData.Library) PlaceholderState.Idle
                        else PlaceholderState.LoadMore
                    } else {
                        PlaceholderState.Idle
                    }
                trackFooterAdapter.placeholderState = placeholderState

                // Captured before submitting, so the commit callback can tell whether the content
                // really changed.
                val currentListInAdapter = trackDataAdapter.currentList

                trackDataAdapter.submitList(loadingStatus.trackList) {
                    whenStateAtLeast(Lifecycle.State.CREATED) {
                        requireView().findViewById<TextView>(R.id.errorView).setVisibleOrGoneWithAlpha(false)
                        requireView().findViewById<LinearLayout>(R.id.audioBrowserConnectionErrorView).setVisibleOrGoneWithAlpha(false)
                        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isVisible = true
                        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).isActivated = true
                        applyDivider(loadingStatus.trackList.firstOrNull())
                        // Scrolls only when the list differs, so re-emitting the same state does
                        // not jump the list. The target is the last chosen item, or position 0
                        // when it is not found.
                        if (loadingStatus.trackList != currentListInAdapter) {
                            val position = findItemIndex(trackDataAdapter.currentList, lastChosenItem)
                            // Scroll to the item by record position in populated track's list
                            requireView().findViewById<RecyclerView>(R.id.audioBrowserTrackList).layoutManager?.let {
                                if (it is LinearLayoutManager) {
                                    it.scrollToPositionWithOffset(position, 0)
                                }
                            }
                        }
                    }
                }
            }

            is LoadingStatus.Error -> {
                // Errors clear the list and the footer before showing the matching error panel.
                trackDataAdapter.submitList(emptyList())
                trackFooterAdapter.placeholderState = PlaceholderState.Idle
                showError(loadingStatus.error)
            }
        }
    }

    private fun setContentData(contentData: ContentData) {
        // Picks the title text and the search hint for the content type. Categories get a
        // sub-category hint when the current category has a parent, and the library always uses
        // the tracks hint.
        val (titleRes, searchRes) = when (contentData) {
            is ContentData.Tracks -> {
                visibilityLibraryView(true)
                Pair(
                    contentData.category?.title ?: getString(R.string.audio_browser_title_empty_category),
                    R.string.audio_browser_hint_search_tracks
                )
            }

            is ContentData.Library -> {
                visibilityLibraryView(false)
                Pair(
                    getString(R.string.audio_browser_title_library),
                    R.string.audio_browser_hint_search_tracks
                )
            }

            is ContentData.Categories -> {
                visibilityLibraryView(true)
                Pair(
                    contentData.category?.title ?: getString(R.string.audio_browser_title_category),
                    if (contentData.category?.hasParent == true) {
                        R.string.audio_browser_hint_search_sub_categories
                    } else {
                        R.string.audio_browser_hint_search_categories
                    }
                )
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.audioBrowserTitleView).text = titleRes
        requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch).setHint(getString(searchRes))
    }

    private fun visibilityLibraryView(isVisible: Boolean) {
        // In REMOTE config the library button is always hidden. Otherwise it toggles between
        // visible and invisible, so it keeps its space in the layout.
        if (viewModel.audioBrowserConfig == AudioBrowserConfig.REMOTE) {
            requireView().findViewById<AppCompatImageView>(R.id.audioBrowserLibraryView).hide()
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.audioBrowserLibraryView).setVisibleOrInvisibleWithAlpha(isVisible)
        }
    }

    private fun setSearchQuery(searchQuery: String) {
        val editorSearchView =  requireView().findViewById<EditorSearchView>(R.id.audioBrowserTrackSearch)
        // Writes only when the state differs from the current text, so the user's typing is not
        // overwritten by the same text.
        if (searchQuery != editorSearchView.text) {
            editorSearchView.text = searchQuery
        }
    }

    private fun shouldHideSearch(error: TrackLoadingException) =
        error !is TrackLoadingException.TracksNotFound && error !is TrackLoadingException.CategoriesNotFound

    /**
     * Tracks are matched by durationTrackData.id, so a rebuilt Track, for example one whose
     * playing flag changed, still matches; other items use equality. Example: for [Category A,
     * Track id 5, Track id 7] and a chosen Track id 7, the result is 2. A null item or no match
     * gives 0.
     */
    private fun findItemIndex(itemList: List<BrowserTrackData>, item: BrowserTrackData?): Int {
        val index = itemList.withIndex().firstOrNull {
            if (it.value is BrowserTrackData.Track && item is BrowserTrackData.Track) {
                (it.value as BrowserTrackData.Track).durationTrackData.id == item.durationTrackData.id
            } else {
                it.value == item
            }
        }?.index
        return index ?: 0
    }
}
