/*
 * Shows a bottom sheet where the user picks a segment of one audio track, previews it and returns
 * the trimmed track to the host. The track and video duration arrive as a parcelable in the
 * fragment arguments. onAttach looks up the track handler and dismiss listener on the parent
 * fragment first, then on the host context. TrackCutView reports layout, scrolling and selection
 * through the two listener interfaces, and these drive waveform loading and preview playback in
 * the view model. Apply copies the view model's start and end timestamps into the track data, then
 * dismisses.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.databinding.FragmentTrackCutBottomSheetBinding
import com.fenriro.sdk.audiobrowser.domain.DummyMusicLibraryDataProvider
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.ext.toTrackData
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget.TrackCutView
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget.TrackCutViewModel
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class TrackCutBottomSheet : BottomSheetDialogFragment(), TrackCutView.OnTimeChangeListener,
    TrackCutView.OnLayoutListener {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter at the end of the
     * class throws outside that window.
     */
    private var _binding: FragmentTrackCutBottomSheetBinding? = null

    /**
     * Can be set in:
     *  - onAttach();
     */
    private var trackDataHandler: OnMusicTrackHandler? = null

    /**
     * Can be set in:
     *  - onAttach();
     */
    private var mDismissListener: DismissListener? = null

    private val trackCutViewModel: TrackCutViewModel by viewModel()
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }
    private val temporaryCoversProvider = DummyMusicLibraryDataProvider()
    /**
     * Read once, on first use. It throws when the bundle has no value under BUNDLE_KEY, which
     * happens if the fragment was built without newInstance.
     */
    private val args: TrackCutArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<TrackCutArgs>(BUNDLE_KEY)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTrackCutBottomSheetBinding.inflate(inflater, container, false)
        initViews()
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // isCancelable is false, so the default back handling would do nothing; overriding
        // onBackPressed makes back close the sheet anyway.
        return object : BottomSheetDialog(requireContext(), theme) {
            override fun onBackPressed() {
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment that implements the interface wins over the host context. If neither
        // implements it, null is stored and applyTrack closes the sheet without delivering
        // anything.
        trackDataHandler = when {
            parentFragment is OnMusicTrackHandler -> parentFragment as OnMusicTrackHandler
            context is OnMusicTrackHandler -> context
            else -> {
                if (getContext() == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(
                        javaClass.simpleName,
                        "Can not get ${OnMusicTrackHandler::class.java.simpleName} callback"
                    )
                }
                null
            }
        }

        // Uses the same lookup order as trackDataHandler. A missing listener only means onDismiss
        // sends no notification.
        mDismissListener = when {
            parentFragment is DismissListener -> parentFragment as DismissListener
            context is DismissListener -> context
            else -> {
                if (getContext() == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(
                        javaClass.simpleName,
                        "Can not get ${DismissListener::class.java.simpleName} callback"
                    )
                }
                null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes every time the sheet returns to the foreground, so it pairs with the
        // stop in onStop.
        trackCutViewModel.resumePlayback()
    }

    override fun onStop() {
        super.onStop()
        // Stopping here keeps the preview from playing while the sheet is not visible.
        trackCutViewModel.stopPlayback()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every way the sheet closes: the close button, back, and applyTrack.
        mDismissListener?.onTrackCutDismiss()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing both callbacks keeps the sheet from holding a reference to a detached host.
        trackDataHandler = null
        mDismissListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    interface DismissListener {
        fun onTrackCutDismiss()
    }

    companion object {
        const val TAG = "TrackCutBottomSheet"
        private const val BUNDLE_KEY = "EXTRA_TRACK_CUT_ARGS"

        @JvmStatic
        fun newInstance(args: TrackCutArgs) = TrackCutBottomSheet().apply {
            arguments = bundleOf(BUNDLE_KEY to args)
            // Blocks cancel by tapping outside; back still closes the sheet through the dialog
            // override.
            isCancelable = false
        }

    }

    /**
     * While the user drags, the preview is halted and the start label follows the drag. Playback
     * only restarts when onTimeSelected fires.
     */
    override fun onTimelineScrolled(timeMs: Long) {
        trackCutViewModel.stopPlayback()
        binding.timeStart.text = trackCutViewModel.durationFormatter.format(timeMs)
    }

    override fun onTimeSelected(timeMs: Long, rangeMs: Long) {
        // Plays the chosen window. For example, timeMs 5000 with rangeMs 15000 previews the
        // segment that starts at 5 s.
        trackCutViewModel.startPlayback(args.track, timeMs, rangeMs)
    }

    /**
     * The waveform is requested only once the view has measured how many blocks it can draw. That
     * count is passed as blocksNumber, so the wave matches the on-screen width.
     */
    override fun onViewCalculated(blocksNumber: Int) {
        binding.apply {

            trackCutViewModel.run {
                getSoundWave(
                    track = args.track,
                    blocksNumber = blocksNumber,
                    audioDurationMs = args.track.durationMs
                )
                waveBlocks.observe(viewLifecycleOwner) {
                    trackCutView.setSoundWave(it)
                }
            }
        }

    }

    private fun initViews() {
        binding.apply {
            trackTitle.text = args.track.title
            trackArtist.text = args.track.artist
            trackCutClose.setOneFirePerIntervalClickListener {
                dismiss()
            }
            trackCutApply.setOneFirePerIntervalClickListener {
                applyTrack(args.track)
            }
            imageLoader.loadImage(
                trackCover,
                temporaryCoversProvider.getRandomTrackCoverUri(args.track.uri),
                cornerRadiusPx = resources.getDimensionPixelSize(R.dimen.music_library_track_image_rounding)
            )
            // The format string is filled with the track's total length, formatted by the view
            // model's durationFormatter.
            trackDuration.text = getString(R.string.track_cut_duration_format)
                .format(
                    trackCutViewModel.durationFormatter
                        .format(args.track.durationMs)
                )
            trackCutViewModel.run {
                // Pushes each playback position update into the cut view so its marker follows the
                // preview.
                trackCurrentPosition.observe(viewLifecycleOwner) {
                    trackCutView.setPlaybackPosition(it)
                }
            }

            with(trackCutView) {

                setDurations(args.track.durationMs, args.videoDurationMs)
                setTimeChangeListener(this@TrackCutBottomSheet)
                // Registering the layout listener is what later triggers onViewCalculated and the
                // waveform load.
                setLayoutListener(this@TrackCutBottomSheet)

            }

        }
    }

    private fun applyTrack(track: DurationTrackData) {
        // Start and end are read from the view model at tap time, so they reflect the last
        // selection. With no handler, nothing is sent but the sheet still closes.
        trackDataHandler?.handleMusicTrack(
            trackData = track.toTrackData().copy(
                fromMs = trackCutViewModel.getStartPlaybackTimestamp(),
                toMs = trackCutViewModel.getEndPlaybackTimestamp()
            )
        )
        dismiss()
    }

    /**
     * Throws if accessed after onDestroyView or before onCreateView.
     */
    private val binding: FragmentTrackCutBottomSheetBinding
        get() = _binding!!
}
