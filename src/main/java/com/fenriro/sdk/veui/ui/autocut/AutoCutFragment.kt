/*
 * Runs an automatic-cut screen. It hands a list of video ranges to a view model, gives it the
 * preview surface, and switches between loading, error and presenting layouts as the view model's
 * screen state changes. newInstance stores the list in the arguments, and onCreate reads it back
 * before any view exists. onViewCreated passes the preview holder to the view model, then collects
 * play state, screen state and, while loading, progress on the view lifecycle. onDestroyView
 * releases the holder, the view model's resources and the loading animation before dropping the
 * binding.
 */
package com.fenriro.sdk.veui.ui.autocut

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.ext.addSystemWindowMargins
import com.fenriro.sdk.core.ui.ext.doOnApplyWindowInsets
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.stopIfRunning
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.FragmentAutocutBinding
import com.fenriro.sdk.veui.ui.PlayState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class AutoCutFragment : Fragment() {
    private val viewModel: AutoCutViewModel by viewModel<AutoCutViewModel>()

    private var _binding: FragmentAutocutBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window fails on
     * the non-null assertion.
     */
    private val binding: FragmentAutocutBinding
        get() = _binding!!

    /**
     * Lives as long as the fragment, not the view, so the same adapter is reattached to each newly
     * created theme list.
     */
    private val themesAdapter = AutoCutThemeAdapter()
    /**
     * Shared by animateImageView, the error branch and onDestroyView; null whenever no loading
     * animation is held.
     */
    private var animatorSet: AnimatorSet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing list fails fast here, so the view model always receives videos before prepare
        // is called on the surface holder.
        val videos = requireArguments().getParcelable<VideoRangeList>(ARG_VIDEO_LIST)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
        viewModel.initVideos(videos.data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAutocutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applySystemInsets(view)
        // Runs before any state is collected, so the view model has the surface holder by the time
        // it reports play or screen state.
        viewModel.prepare(binding.autocutVideoPreview.holder)
        setupViews()
        // Collection is tied to the view lifecycle and stops when the view is destroyed, so
        // binding is not touched after it is cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.playState.collect {
                // Every state other than PAUSED shows the pause icon.
                if (it == PlayState.PAUSED) {
                    binding.autocutPlayButton.setImageResource(R.drawable.ic_play_transparent)
                } else {
                    binding.autocutPlayButton.setImageResource(R.drawable.ic_pause_transparent)
                }
            }
        }
        handleScreenState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reads the holder while the binding still exists; it must come before _binding is set to
        // null below.
        viewModel.clearSurfaceHolder(binding.autocutVideoPreview.holder)
        viewModel.releaseResources()
        animatorSet?.stopIfRunning()
        animatorSet = null
        _binding = null
    }

    private fun applySystemInsets(view: View) {
        // Insets are applied as margins to the preview only, leaving the other views at their
        // layout positions.
        view.doOnApplyWindowInsets { insets ->
            binding.autocutVideoPreview.addSystemWindowMargins(insets)
        }
    }

    private fun setupViews() {
        with(binding) {
            // Back and cancel both go through the activity's back dispatcher, so they take the
            // same path as the system back gesture.
            autocutBackView.setOneFirePerIntervalClickListener {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }

            autocutCancelButton.setOneFirePerIntervalClickListener {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }

            autocutPlayButton.setOneFirePerIntervalClickListener {
                viewModel.togglePlay()
            }

            autocutThemesRecyclerView.layoutManager = LinearLayoutManager(
                context, RecyclerView.HORIZONTAL, false
            )
            autocutThemesRecyclerView.adapter = themesAdapter
        }
    }

    private fun handleScreenState() {
        // Each LOADING emission starts a new animation and launches another progress collector, so
        // these calls repeat whenever LOADING is emitted again.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.screenState.collect { state ->
                if (state == AutoCutState.LOADING) {
                    binding.autoCutErrorGroup.visibility = View.GONE
                    binding.presentingGroup.visibility = View.GONE
                    binding.autocutLoadingGroup.visibility = View.VISIBLE
                    binding.autocutBackView.visibility = View.VISIBLE

                    animateImageView()
                    observeProgress()
                } else if (state == AutoCutState.ERROR) {
                    // Stops the infinite loading animation, which would otherwise keep running
                    // behind the error layout.
                    animatorSet?.stopIfRunning()
                    animatorSet = null

                    binding.autocutLoadingGroup.visibility = View.GONE
                    binding.presentingGroup.visibility = View.GONE
                    binding.autoCutErrorGroup.visibility = View.VISIBLE
                    binding.autocutBackView.visibility = View.VISIBLE

                    // Reassigned on every ERROR emission, so the newest listener replaces any
                    // earlier one.
                    binding.autocutErrorButton.setOneFirePerIntervalClickListener {
                        viewModel.restart()
                    }
                } else if (state is AutoCutState.PRESENTING) {
                    binding.autocutLoadingGroup.visibility = View.GONE
                    binding.autoCutErrorGroup.visibility = View.GONE
                    binding.autocutBackView.visibility = View.GONE
                    binding.presentingGroup.visibility = View.VISIBLE

                    themesAdapter.setThemes(state.autoCutThemes)
                }
            }
        }
    }

    /**
     * Показывает анимацию изображения во время загрузки.
     */
    private fun animateImageView() {
        animatorSet = AnimatorSet()
        binding.imagePreview.setImageResource(R.drawable.preview1)

        // Множитель длительности вращения
        val rotationQty = 2
        // Длительность одного шага анимации масштаба и прозрачности
        val duration = 500L

        // With duration 500 and rotationQty 2, one full turn takes 1000 ms and restarts from 0,
        // matching one shrink-and-grow cycle of the scale animators.
        val rotationAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.ROTATION, 0f, 360f).apply {
                this.duration = duration * rotationQty
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
            }

        // Shrinks to 0.4 in 500 ms, and REVERSE grows it back in the next 500 ms, so a full pulse
        // also takes 1000 ms.
        val scaleXAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.SCALE_X, 1f, 0.4f).apply {
                this.duration = duration
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
            }

        val scaleYAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.SCALE_Y, 1f, 0.4f).apply {
                this.duration = duration
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
            }

        // Only the Y scale animator drives image swaps; its repeats fire every 500 ms, at each
        // turn between shrinking and growing.
        scaleYAnimator.addListener(object : Animator.AnimatorListener {
            private var repeatIndex = 0
            private var isInitialImage = true

            override fun onAnimationStart(animation: Animator) {
                /* no-op */
            }

            override fun onAnimationEnd(animation: Animator) {
                /* no-op */
            }

            override fun onAnimationCancel(animation: Animator) {
                /* no-op */
            }

            override fun onAnimationRepeat(animation: Animator) {
                // меняет изображение на каждом втором повторе
                when {
                    // Worked example: the first repeat, index 0, comes at 500 ms, when the image
                    // is at 0.4 scale and alpha 0, and it switches to preview2. Index 1 at 1000 ms
                    // does nothing, and index 2 at 1500 ms switches back to preview1, so each swap
                    // happens while the image is invisible.
                    repeatIndex % 2 == 0 && isInitialImage -> {
                        binding.imagePreview.setImageResource(R.drawable.preview2)
                        isInitialImage = false
                    }

                    repeatIndex % 2 == 0 && !isInitialImage -> {
                        binding.imagePreview.setImageResource(R.drawable.preview1)
                        isInitialImage = true
                    }
                }
                // Counts every repeat, including the ones that change nothing, which is what makes
                // the swaps land on every second repeat.
                repeatIndex++
            }
        })

        // Uses the same 500 ms with REVERSE, so alpha reaches 0 at the same moments scale reaches
        // 0.4; the accelerating curve keeps the image visible longer early in each pass.
        val alphaAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.ALPHA, 1f, 0f).apply {
                this.duration = duration
                interpolator = AccelerateInterpolator()
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
            }

        // All four animators start at once and repeat forever, so the set never ends by itself and
        // stops only through stopIfRunning.
        animatorSet?.playTogether(
            rotationAnimator,
            scaleXAnimator,
            scaleYAnimator,
            alphaAnimator
        )
        animatorSet?.start()
    }

    private fun observeProgress() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.progressState.collect {
                // Each emitted progress value is formatted into the processing string, replacing
                // the previous text.
                binding.processingTextView.text = getString(R.string.autocut_processing_progress, it)
            }
        }
    }

    companion object {
        private const val ARG_VIDEO_LIST = "AutoCutFragment"
        const val TAG = "AutoCutFragment"

        /**
         * Creates the fragment with the video list stored in its arguments; onCreate throws if the
         * fragment is created without that argument.
         */
        fun newInstance(videos: VideoRangeList): AutoCutFragment {
            val fragment = AutoCutFragment()
            fragment.arguments = bundleOf(ARG_VIDEO_LIST to videos)
            return fragment
        }
    }
}
