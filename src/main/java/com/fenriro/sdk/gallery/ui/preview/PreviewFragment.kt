/*
 * Shows one gallery image or video in a container sized to fit the screen, animating in from the
 * thumbnail's position. onCreateView sizes the container from args.mediaSize, and onViewCreated
 * wires the clicks, loads the thumbnail and starts the appearance animation. For a video, the
 * surface is revealed once the thumbnail load finishes, and the view model then prepares, plays,
 * pauses and releases playback as the fragment's lifecycle moves. Back press, a tap on the blur
 * and a tap on the action button all animate the container out before popping; the two taps first
 * post a PreviewResult under args.requestKey.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.calculateFitSize
import com.fenriro.sdk.core.ext.toPx
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.gallery.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PreviewFragment : SdkBaseFragment() {

    companion object {
        const val TAG = "PreviewFragment"
        const val KEY_PREVIEW_RESULT = "KEY_PREVIEW_RESULT"

        private const val EXTRA_PREVIEW_ARGS = "EXTRA_PREVIEW_ARGS"

        private const val MIN_HORIZONTAL_MARGIN_DP = 20F
        private const val MIN_VERTICAL_MARGIN_DP = 78F
        private const val APPEARANCE_ANIMATION_MS = 150L
        private const val DISAPPEARANCE_ANIMATION_MS = 150L

        /**
         * The args travel in the arguments bundle, which the platform restores when the fragment
         * is recreated, so the args getter still finds them afterwards.
         */
        fun newInstance(args: PreviewArgs) = PreviewFragment().apply {
            arguments = bundleOf(EXTRA_PREVIEW_ARGS to args)
        }
    }

    override val layoutId: Int = R.layout.fragment_preview

    private val viewModel: PreviewViewModel by viewModel()

    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Throws on first access if the bundle lacks the parcelable, so every instance must come from
     * newInstance.
     */
    private val args: PreviewArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<PreviewArgs>(EXTRA_PREVIEW_ARGS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Registered in onAttach with this fragment as lifecycle owner, so the callback is only active
     * while the fragment is started and is removed when it is destroyed.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            animateDisappearance {
                parentFragmentManager.popBackStack()
            }
        }
    }

    // Video is shown only once, while its surface is still hidden
    private fun isNeedToShowVideo(): Boolean {
        // Image items always give false; for a video, the surface's visibility acts as the
        // already-shown flag, so a second thumbnail callback does not prepare playback again.
        return args.isVideo && !requireView()
            .findViewById<SurfaceView>(R.id.previewVideoSurface).isVisible
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // Set before the view is attached, because SurfaceView applies its Z order when its
            // surface is created.
            it.findViewById<SurfaceView>(R.id.previewVideoSurface).setZOrderMediaOverlay(true)
            // Sizing happens before the first layout pass, so the pre-draw listener in
            // animateAppearance sees the final size.
            resizePreviewContainer(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The label reflects the selection at open time; the tap does not flip it here, it only
        // reports selectionChanged = true to the caller.
        requireView().findViewById<TextView>(R.id.previewActionBtn).apply {
            isSelected = args.isSelected
            text = if (args.isSelected) {
                getString(R.string.preview_unselect)
            } else {
                getString(R.string.preview_select)
            }
            setOneFirePerIntervalClickListener {
                //send result with selection changed
                sendResult(true)
            }
        }

        requireView().findViewById<BlurView>(R.id.previewBlurView).setOneFirePerIntervalClickListener {
            //Send result without selection change
            sendResult(false)
        }

        loadMedia()

        animateAppearance()
    }

    private fun loadMedia() {
        val ivPreview = requireView().findViewById<ImageView>(R.id.previewImageView)
        // Both success and failure lead to showVideo, so a video whose thumbnail cannot load still
        // gets a surface.
        imageLoader.loadThumbnail(
            view = ivPreview,
            uri = args.uri,
            onResourceReady = {
                if (isNeedToShowVideo()) {
                    showVideo()
                }
            },
            onFailed = {
                if (isNeedToShowVideo()) {
                    showVideo()
                }
            }
        )
    }

    private fun showVideo() {
        requireView().findViewById<SurfaceView>(R.id.previewVideoSurface).isVisible = true
        val surfaceHolder =
            requireView().findViewById<SurfaceView>(R.id.previewVideoSurface).holder
        // The thumbnail stays over the surface until the view model invokes this callback, and
        // only then fades out.
        viewModel.prepareVideo(surfaceHolder, args.uri) {
            requireView().findViewById<ImageView>(R.id.previewImageView).setVisibleOrGoneWithAlpha(
                false
            )
        }
    }

    override fun onResume() {
        super.onResume()
        withVideo { viewModel.playVideo() }
    }

    override fun onPause() {
        super.onPause()
        withVideo { viewModel.pauseVideo() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback is released with the view because the surface holder belongs to it;
        // finishPreview follows later in onDestroy.
        withVideo { viewModel.releaseVideo() }
    }

    override fun onDestroy() {
        viewModel.finishPreview()
        super.onDestroy()
    }

    // true - item's selection changed
    // false - selection not changed
    private fun sendResult(isSelectionChanged: Boolean) {
        val result = PreviewResult(
            selectionChanged = isSelectionChanged,
            uri = args.uri
        )
        // The result goes to the activity's fragment manager, so the listener must be registered
        // there under the same requestKey; this path also pops that manager, while back press pops
        // parentFragmentManager.
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.setFragmentResult(
            args.requestKey,
            bundleOf(KEY_PREVIEW_RESULT to result)
        )

        animateDisappearance {
            fragmentManager.popBackStack()
        }
    }

    private fun resizePreviewContainer(rootView: View) {
        val minHorizontalMargin = MIN_HORIZONTAL_MARGIN_DP.toPx
        val minVerticalMargin = MIN_VERTICAL_MARGIN_DP.toPx
        // From API 30 the current window bounds are used; older versions read the default
        // display's metrics.
        val (screenWidth, screenHeight) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = requireActivity().windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            bounds.right - bounds.left to bounds.bottom - bounds.top
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
        // Worked example: a 1080x2340 window, with toPx giving 55 and 214.5, yields a 970x1911 box
        // (2340 - 429 = 1911, truncated by toInt).
        val containerSize = Size(
            (screenWidth - minHorizontalMargin * 2).toInt(),
            (screenHeight - minVerticalMargin * 2).toInt()
        )
        // The fitted size is written straight into the container's layout params; nothing else in
        // this fragment changes them afterwards.
        val fitSize = calculateFitSize(args.mediaSize, containerSize)
        rootView.findViewById<RoundedConstraintLayout>(R.id.previewContainer).also { container ->
            val params = container.layoutParams as ConstraintLayout.LayoutParams
            params.height = fitSize.height
            params.width = fitSize.width
            container.layoutParams = params
        }
    }

    private fun animateAppearance() {
        requireView().findViewById<RoundedConstraintLayout>(R.id.previewContainer).also { container ->
            container.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed on the first pre-draw so the animation runs only once, at a point
                    // where the container is already measured.
                    requireView().findViewById<RoundedConstraintLayout>(R.id.previewContainer).viewTreeObserver.removeOnPreDrawListener(
                        this
                    )

                    TransitionAnimationHelper.animateAppearance(
                        view = requireView().findViewById(R.id.previewContainer),
                        startPos = args.thumbPos,
                        duration = APPEARANCE_ANIMATION_MS
                    )

                    // Returning true lets this frame draw as well.
                    return true
                }
            })
        }
    }

    private fun animateDisappearance(onFinish: () -> Unit) {
        // onFinish is handed to the helper, so popping waits for the helper to call it.
        TransitionAnimationHelper.animateDisappearance(
            view = requireView().findViewById(R.id.previewContainer),
            duration = DISAPPEARANCE_ANIMATION_MS,
            onFinish = onFinish
        )
    }

    private fun withVideo(action: () -> Unit) {
        // Makes the three lifecycle video calls no-ops for image items.
        if (args.isVideo) action()
    }
}
