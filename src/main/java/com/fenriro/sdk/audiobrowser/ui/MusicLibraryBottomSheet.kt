/*
 * Hosts a music-library browser inside a full-height bottom sheet, using a child fragment back
 * stack whose top entry's name is shown as the header. The shared ViewModel emits one-shot
 * actions; each one pushes a content or error fragment and then refreshes the header and close
 * icon. The back key and the close view both go through processBackClick, which pops the
 * ViewModel's action stack and the fragment stack together, or dismisses the sheet. Choosing a
 * track validates local files, then opens TrackCutBottomSheet. The final track is forwarded to the
 * host handler found in onAttach, and any dismissal releases the player.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.databinding.FragmentMusicLibraryBottomSheetBinding
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackSource
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.ApplyTrack
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.MusicLibraryError
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenAllCategories
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenAllGenres
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenCategory
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenFeatured
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenGenre
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction.OpenTracks
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.ContentMusicLibraryFragment
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.ErrorMusicLibraryFragment
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.MusicLibraryMainFragment
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.TrackCutArgs
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.TrackCutBottomSheet
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.ext.getDescription
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.ext.addFragment
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Implements OnMusicTrackHandler so a child can hand back the chosen track, and DismissListener so
 * the cut sheet can report when it closes.
 */
internal class MusicLibraryBottomSheet : BottomSheetDialogFragment(), OnMusicTrackHandler, TrackCutBottomSheet.DismissListener {

    companion object {
        const val TAG = "MusicLibraryBottomSheet"
        /**
         * The main fragment is always the bottom back stack entry, so a count of one means there
         * is no level left to pop.
         */
        private const val ONE_FRAGMENT = 1
        private const val BUNDLE_KEY = "EXTRA_MUSIC_LIBRARY_ARGS"

        fun newInstance(
            args: MusicLibraryArgs
        ): MusicLibraryBottomSheet =
            MusicLibraryBottomSheet().apply {
                // The args are stored under BUNDLE_KEY and read lazily through the args property.
                arguments = bundleOf(BUNDLE_KEY to args)
            }
    }

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so the child fragments get
     * the same ViewModel and action stream.
     */
    internal val musicLibraryViewModel by sharedViewModel<MusicLibraryViewModel>()
    /**
     * The lazy block is unsynchronized and throws if the sheet was created without newInstance
     * arguments.
     */
    private val args: MusicLibraryArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<MusicLibraryArgs>(BUNDLE_KEY)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    private val navigationBarHeightPx: Int
        get() {
            // getIdentifier returns 0 when the system dimension is missing, which yields a height
            // of 0 here.
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

            return if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }

    private var _binding: FragmentMusicLibraryBottomSheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Set in onAttach and cleared in onDetach, so it never outlives the host.
     */
    private var trackDataHandler: OnMusicTrackHandler? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        object : BottomSheetDialog(requireContext(), theme) {
            // Routing the back key here pops one library level instead of closing the whole
            // dialog.
            override fun onBackPressed() {
                processBackClick()
            }
        }.also { bottomSheetDialog ->
            bottomSheetDialog.setOnShowListener {
                // Expand the sheet to the full screen height above the navigation bar
                val sheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
                if (sheet != null) {
                    val displayHeight = sheet.resources.displayMetrics.heightPixels
                    val navigationBarHeight = navigationBarHeightPx
                    // For example, a 2340 px display with a 126 px navigation bar gives 2214 px,
                    // used as both height and peek height so the sheet opens fully expanded.
                    val sheetHeight = displayHeight - navigationBarHeight

                    sheet.layoutParams.height = sheetHeight
                    sheet.requestLayout()

                    BottomSheetBehavior.from(sheet).apply {
                        peekHeight = sheetHeight
                    }
                }
                // Playback progress is tracked only once the dialog is actually shown.
                musicLibraryViewModel.startListeningPlaybackProgress()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the handler takes precedence over the host context.
        trackDataHandler = when {
            parentFragment is OnMusicTrackHandler -> parentFragment as OnMusicTrackHandler
            this.context is OnMusicTrackHandler -> this.context as OnMusicTrackHandler
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${OnMusicTrackHandler::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        trackDataHandler = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicLibraryBottomSheetBinding.inflate(inflater, container, false)
        // After recreation the fragment manager restores the stack itself, so adding the main
        // fragment again would put a duplicate bottom entry on it.
        if (savedInstanceState == null) {
            setMusicLibraryMainFragment()
        }

        binding.musicLibraryCloseView.setOneFirePerIntervalClickListener {
            processBackClick()
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeMusicLibraryActions()
        binding.tryAgain.setOneFirePerIntervalClickListener {
            musicLibraryViewModel.proceedTryAgain()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun observeMusicLibraryActions() {
        // getContentIfNotHandled consumes each event, so re-observing after view recreation does
        // not replay a navigation.
        musicLibraryViewModel.musicLibraryAction.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { action ->
                when (action) {
                    is OpenAllCategories -> openFragment(
                        action,
                        resources.getString(R.string.music_library_collections)
                    )
                    is OpenAllGenres -> openFragment(
                        action,
                        resources.getString(R.string.music_library_genres)
                    )
                    is OpenCategory -> openFragment(action, action.category.title)
                    is OpenGenre -> openFragment(action, action.category.title)
                    is OpenTracks -> openFragment(action, action.category.title)
                    is ApplyTrack -> applyTrack(action.track)
                    is MusicLibraryError -> showError(action)
                    else -> Log.w(TAG, "unhandled bottom sheet action $action")
                }
                // Runs after every handled action, including ApplyTrack and errors, so the icon
                // and title match the current top entry.
                validateMusicLibraryHeader()
            }
        }

        musicLibraryViewModel.musicLibraryNoConnectionState.observe(viewLifecycleOwner) { show ->
            with(binding.noConnectionGroup) {
                isVisible = show
            }
        }
    }

    private fun openFragment(action: MusicLibraryAction, header: String) {
        with(childFragmentManager) {
            addFragment(
                ContentMusicLibraryFragment.newInstance(action),
                header,
                R.id.fragment_container,
                true
            )
            // Executing the transaction right away lets validateMusicLibraryHeader read the new
            // top entry in the same pass.
            executePendingTransactions()
        }
    }

    /**
     * The error screen reuses the current header, so the title stays the same when a load fails.
     */
    private fun showError(action: MusicLibraryAction) {
        with(childFragmentManager) {
            addFragment(
                ErrorMusicLibraryFragment.newInstance(action),
                lastFragmentHeader,
                R.id.fragment_container,
                true
            )
            executePendingTransactions()
        }
    }

    /**
     * Needs a non-empty back stack; a null entry name becomes an empty string.
     */
    private val lastFragmentHeader: String
        get() = childFragmentManager.getBackStackEntryAt(childFragmentManager.backStackEntryCount - 1).name.orEmpty()

    private fun setMusicLibraryMainFragment() {
        childFragmentManager.addFragment(
            MusicLibraryMainFragment.newInstance(),
            resources.getString(R.string.music_library_header_music),
            R.id.fragment_container,
            true
        )
    }

    private fun processBackClick() {
        with(childFragmentManager) {
            // For example, with the main and genre entries stacked (count 2) back pops the genre;
            // with only the main entry (count 1) the sheet is dismissed.
            if (backStackEntryCount > ONE_FRAGMENT) {
                when {
                    // peekContent reads the event without consuming it, and while an error is
                    // showing back closes the whole sheet.
                    musicLibraryViewModel.musicLibraryAction.value?.peekContent() is MusicLibraryError -> dismiss()

                    // When the last action is OpenFeatured, back closes the sheet instead of
                    // popping, which matches the close icon set in validateMusicLibraryHeader.
                    musicLibraryViewModel.getLastAction() is OpenFeatured -> dismiss()

                    else -> {
                        musicLibraryViewModel.hideNoConnection()
                        // The ViewModel's action stack is popped along with the fragment stack so
                        // getLastAction keeps describing the visible screen.
                        musicLibraryViewModel.popAction()
                        popBackStack()
                        // The pop must finish before the header is recomputed from the top entry.
                        executePendingTransactions()
                        validateMusicLibraryHeader()
                    }
                }
            } else {
                dismiss()
            }
        }
    }

    private fun validateMusicLibraryHeader() {
        with(binding) {
            musicLibraryCloseView.setImageResource(
                if (musicLibraryViewModel.getLastAction() is OpenFeatured) R.drawable.ic_music_library_close else R.drawable.ic_music_library_back
            )
            musicLibraryHeader.text =
                childFragmentManager.getBackStackEntryAt(childFragmentManager.backStackEntryCount - 1).name
        }
    }

    private fun applyTrack(track: DurationTrackData) {
        doIfTrackValid(track) {
            // The cut sheet gets the video duration and lives in the child manager, so it can
            // reach this sheet through its listeners.
            TrackCutBottomSheet.newInstance(TrackCutArgs(it, args.videoDurationMs))
                .show(childFragmentManager, TrackCutBottomSheet::class.simpleName)
            // Preview playback stops once the cut sheet opens.
            musicLibraryViewModel.stopPlayback()
        }
    }

    private fun doIfTrackValid(
        track: DurationTrackData,
        action: (DurationTrackData) -> Unit
    ) {
        // Only LOCAL tracks are checked by URI against the minimum duration; other sources count
        // as ACCEPTABLE.
        val validationResult = if (track.source == TrackSource.LOCAL) {
            musicLibraryViewModel.trackDataValidator.validateByUri(track.uri, args.minTrackDurationMs)
        } else {
            TrackDataValidationResult.ACCEPTABLE
        }
        if (validationResult != TrackDataValidationResult.ACCEPTABLE) {
            // If a rejected result has no description, nothing is shown and the action is skipped.
            validationResult.getDescription(requireContext())?.let { requireContext().showTopToast(it) }
        } else {
            action(track)
        }
    }

    override fun handleMusicTrack(trackData: TrackData?) {
        // The sheet is dismissed even when no handler was found in onAttach.
        trackDataHandler?.handleMusicTrack(trackData)
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every dismissal path, including handleMusicTrack and processBackClick, releases the
        // player here.
        musicLibraryViewModel.releasePlayer()
    }

    override fun onTrackCutDismiss() {
        // Called when the cut sheet closes, whether or not a track was confirmed.
        musicLibraryViewModel.setTrackProceeded()
    }
}
