/*
 * Shows the exported video's preview and lets the user share it to several targets or open it in a
 * player. The video uri comes either from the fragment arguments, set by the two newInstance
 * overloads, or from a Success observed on the view model. initExportView merges the stored
 * exportResult with each observed value, then updates the progress view, the preview image and
 * sourceUri. Each share or open button first turns sourceUri into a FileProvider content uri
 * through prepareUriAndRun. Back and close go to SharingActionHandler, and the view binding exists
 * only between onCreateView and onDestroyView.
 */
package com.fenriro.sdk.veui.ui.sharing

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.core.domain.ActionPerIntervalHandler
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.handleOneActionPerInterval
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.FragmentVideoSharingBinding
import java.io.File
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Fragment for sharing the exported video.
 */
class VideoSharingFragment : Fragment() {
    private var _binding: FragmentVideoSharingBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so delayed work must check
     * _binding instead.
     */
    private val binding get() = requireNotNull(_binding)

    private val viewModel by viewModel<VideoSharingViewModel>()
    /**
     * The loader is resolved with this fragment as its parameter.
     */
    private val imageLoader by inject<ImageLoader> { parametersOf(this) }
    private val sharingActionHandler by inject<SharingActionHandler>()
    /**
     * The same instance is passed to every button's handleOneActionPerInterval call, so all clicks
     * on this screen go through one handler.
     */
    private val actionHandler by lazy(LazyThreadSafetyMode.NONE) { ActionPerIntervalHandler() }
    /**
     * Falls back to an empty string when the argument is absent; both newInstance overloads set
     * it.
     */
    private val fbAppId by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getString(ARG_FB_APP_ID, "")
    }

    /**
     * Null when no result was passed, when the argument could not be cast, or after an Error was
     * handled.
     */
    private var exportResult: ExportResult? = null

    /**
     * Source uri [exportResult] which used for others sharing providers.
     * Also used for video opening via open intent.
     */
    private var sourceUri: Uri? = null

    /**
     * Registration of external activity results after end of sharing
     */
    private val sharingData =
        registerForActivityResult(SharingContract()) { }

    /**
     * The last uri loaded by showPreview; repeated Progress emissions with the same preview do not
     * reload the image.
     */
    private var previousUri: Uri? = null

    /**
     * Main-looper handler used only for the delayed interactive preview load.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            sharingActionHandler.onBack(requireActivity())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered with the fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            backPressedCallback
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVideoSharingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()

        // observeData runs first, but the LiveData observer only receives values once the view
        // lifecycle is started, by then exportResult and sourceUri are already read. A missing key
        // or wrong type yields null through the safe casts.
        exportResult =
            requireArguments().getParcelable<Parcelable>(ARG_EXPORT_RESULT) as? ExportResult
        sourceUri = requireArguments().getParcelable<Parcelable>(ARG_SOURCE_URI) as? Uri

        binding.fbReelsBtn.handleOneActionPerInterval(actionHandler) {
            prepareUriAndRun { uri ->
                if (uri != Uri.EMPTY) {
                    sharingData.launch(
                        SharingData.FbReelsSharing(
                            fbAppId,
                            uri
                        )
                    )
                } else {
                    Toast.makeText(requireActivity(), R.string.sharing_export_is_not_finished, Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.fbStoriesBtn.handleOneActionPerInterval(actionHandler) {
            prepareUriAndRun { uri ->
                if (uri != Uri.EMPTY) {
                    // Story sharing also passes two resource colors, resolved at click time from
                    // the current context.
                    sharingData.launch(
                        SharingData.FbStoryVideoSharing(
                            fbAppId,
                            uri,
                            ContextCompat.getColor(requireContext(), R.color.fenriro_error_color),
                            ContextCompat.getColor(requireContext(), R.color.fenriro_color_ve_white)
                        )
                    )
                } else {
                    Toast.makeText(requireActivity(), R.string.sharing_export_is_not_finished, Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.instagramStoriesBtn.handleOneActionPerInterval(actionHandler) {
            prepareUriAndRun { uri ->
                if (uri != Uri.EMPTY) {
                    sharingData.launch(SharingData.InstagramStorySharing(uri))
                } else {
                    Toast.makeText(requireActivity(), R.string.sharing_export_is_not_finished, Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.othersBtn.handleOneActionPerInterval(actionHandler) {
            prepareUriAndRun { uri ->
                if (uri != Uri.EMPTY) {
                    // The localized share title is passed with the uri to the generic sharing
                    // target.
                    sharingData.launch(
                        SharingData.OthersVideoSharing(
                            getString(R.string.fenriro_ve_share),
                            uri
                        )
                    )
                } else {
                    Toast.makeText(requireActivity(), R.string.sharing_export_is_not_finished, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Tapping the preview opens the video in an external player instead of sharing it.
        binding.previewContainer.handleOneActionPerInterval(actionHandler) {
            prepareUriAndRun { uri ->
                openVideo(uri)
            }
        }

        binding.closeButton.handleOneActionPerInterval(actionHandler) {
            // Close is blocked only while the stored result is Progress. The stored result changes
            // only through the arguments, a Success or an Error.
            if (exportResult is ExportResult.Progress) {
                Toast.makeText(requireActivity(), R.string.sharing_export_is_not_finished, Toast.LENGTH_SHORT).show()
            } else {
                sharingActionHandler.onClose(requireActivity())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding makes the delayed interactive-preview runnable skip its load.
        _binding = null
    }

    private fun observeData() {
        lifecycleScope.launchWhenCreated {
            viewModel.exportResultData.nonNull()
                .observe(viewLifecycleOwner) { exportResult ->
                    initExportView(exportResult)
                }
        }
    }

    private fun initExportView(exportResult: ExportResult) {
        // An ExportResult passed in the arguments, or a Success stored below, takes precedence
        // over the observed value, except a stored Progress, which gives way to later emissions.
        val state = this.exportResult.takeIf { it !is ExportResult.Progress } ?: exportResult
        when (state) {
            is ExportResult.Inactive, is ExportResult.Stopped -> {
                binding.exportProgressView.visibility = View.GONE
            }
            is ExportResult.Progress -> {
                binding.exportProgressView.visibility = View.VISIBLE

                Log.d(
                    TAG,
                    "Publish export result: progress = ${state.percentage}, audioUri = ${state.audioUri}, preview = ${state.preview}"
                )

                showPreview(state.preview)
            }
            is ExportResult.Success -> {
                binding.exportProgressView.visibility = View.GONE
                showPreview(state.previewUri)

                // Picks the first video whose interactive preview uri is not empty.
                val interactiveUri =
                    state.videoList.firstOrNull { it.interactivePreviewUri != Uri.EMPTY }?.interactivePreviewUri
                if (interactiveUri != null && interactiveUri != Uri.EMPTY) {
                    // After 2000 ms the interactive preview replaces the static one, but only if
                    // the view still exists.
                    handler.postDelayed({
                        if (_binding != null) {
                            imageLoader.loadImage(binding.previewImageView, interactiveUri, centerCrop = true)
                        }
                    }, INTERACTIVE_PREVIEW_DELAY)
                }
                // Assumes videoList is non-empty; storing the Success keeps the view on it even
                // when later emissions arrive.
                sourceUri = state.videoList.first().sourceUri
                this.exportResult = state
            }
            is ExportResult.Error -> {
                binding.exportProgressView.visibility = View.GONE
                Toast.makeText(requireContext(), state.type.messageResId, Toast.LENGTH_SHORT).show()

                // re-enable close button after export error
                binding.closeButton.isEnabled = true
                // Clearing the stored result lets the next observed value drive the view and
                // allows close.
                this.exportResult = null
            }
        }
    }

    private fun showPreview(uri: Uri) {
        binding.previewImageView.visibility = View.VISIBLE
        // Loads only when the uri differs from the last one shown.
        if (uri != previousUri) {
            previousUri = uri
            imageLoader.loadImage(binding.previewImageView, uri, centerCrop = true)
        }
    }

    private fun openVideo(videoUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The player needs read permission to open the FileProvider content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(videoUri, "video/mp4")
        // When called through prepareUriAndRun, an ActivityNotFoundException here becomes the
        // app-not-found toast.
        startActivity(intent)
    }

    /**
     * The uri's decoded path is used as a plain file path. FileProvider throws
     * IllegalArgumentException if that file is not under the provider's configured paths for the
     * "<package>.provider" authority.
     */
    private fun prepareUri(sourceUri: Uri?): Uri {
        // A null sourceUri would become a File named "null"; prepareUriAndRun only calls this with
        // a non-null uri.
        return FileProvider.getUriForFile(
            requireContext().applicationContext,
            "${requireContext().packageName}.provider",
            File(sourceUri?.path.toString())
        )
    }

    private fun prepareUriAndRun(
        sharingFun: (sourceUri: Uri) -> Unit
    ) {
        // Only ActivityNotFoundException from the action is turned into a toast; without a
        // sourceUri the not-finished toast is shown.
        sourceUri?.let { uri ->
            try {
                sharingFun(prepareUri(uri))
            } catch (e: ActivityNotFoundException) {
                showToast(R.string.sharing_export_app_not_found)
            }
        } ?: run {
            showToast(R.string.sharing_export_is_not_finished)
        }
    }

    private fun showToast(@StringRes resId: Int) {
        Toast.makeText(requireActivity(), resId, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val TAG = "VideoSharingFragment"

        private const val ARG_EXPORT_RESULT = "ARG_EXPORT_RESULT"
        private const val ARG_FB_APP_ID = "ARG_FB_APP_ID"

        private const val ARG_SOURCE_URI = "ARG_SOURCE_URI"

        /**
         * Delay in milliseconds before the interactive preview is loaded over the static preview.
         */
        private const val INTERACTIVE_PREVIEW_DELAY = 2_000L

        /**
         * Starts from an export result; sourceUri is then filled once a Success is observed or
         * stored.
         */
        fun newInstance(exportResult: ExportResult?, fbAppId: String) =
            VideoSharingFragment().apply {
                arguments = bundleOf(
                    ARG_EXPORT_RESULT to exportResult,
                    ARG_FB_APP_ID to fbAppId
                )
            }

        /**
         * Starts from a ready uri; with no stored result, observed values alone drive the progress
         * view.
         */
        fun newInstance(sourceUri: Uri?, fbAppId: String) =
            VideoSharingFragment().apply {
                arguments = bundleOf(
                    ARG_SOURCE_URI to sourceUri,
                    ARG_FB_APP_ID to fbAppId
                )
            }
    }
}
