/*
 * Runs the video cover screen, where the user scrubs a thumbnail strip to pick a frame or chooses
 * a gallery image, then applies or cancels the choice. Each user action goes to the
 * activity-shared CoverImageViewModel, and the fragment draws that model's LiveData and Flow
 * outputs back into its views. Results and permission requests go out through the
 * CoverActionCallback found in onAttach. The cover result observer is attached only when Done is
 * pressed, and pressing back while the cover is in progress stops the job and detaches that
 * observer. Export callbacks release the preview player before export and set it up again
 * afterwards, as onResume also does.
 */
package com.fenriro.sdk.veui.ui.cover

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.handleOneActionPerInterval
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.GalleryPermissionRequestConsumer
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.getPermissionsForStorage
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.CoverActionCallback
import com.fenriro.sdk.veui.domain.CoverDataState
import com.fenriro.sdk.veui.ui.OnExportHandler
import com.fenriro.sdk.veui.ui.widget.ThumbnailPickerView
import kotlinx.coroutines.flow.collectLatest
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

/**
 * The host calls the OnExportHandler methods around an export, and
 * GalleryPermissionRequestConsumer receives the answer to the permission request this fragment
 * passes to actionCallback.
 */
class ExtendedCoverImageFragment : SdkBaseFragment(),
    OnExportHandler,
    GalleryPermissionRequestConsumer {

    companion object {
        const val TAG = "ExtendedCoverImageFragm"

        @JvmStatic
        fun newInstance(): ExtendedCoverImageFragment {
            return ExtendedCoverImageFragment()
        }
    }

    override val layoutId: Int = R.layout.fragment_extended_cover_image

    /**
     * Hands the base class a one-element sequence that holds only the root ConstraintLayout.
     */
    override fun getViewsToApplyInsets(): Sequence<View> {
        return sequenceOf(requireView().findViewById(R.id.extendedCoverImageParentView))
    }

    /**
     * Koin's sharedViewModel scopes this to the activity, so the fragment shares the instance with
     * other fragments in the same activity.
     */
    private val coverViewModel: CoverImageViewModel by sharedViewModel()

    /**
     * The fragment itself is passed as the parameter of the Koin ImageLoader definition.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Stays null when neither the parent fragment nor the context implements the interface, and
     * every use is a safe call, so those actions then do nothing.
     */
    private var actionCallback: CoverActionCallback? = null

    /**
     * Turns picker events into view model calls: the count of images that fit one screen sets the
     * thumbnail parameters, and a position in milliseconds moves the preview.
     */
    private val thumbnailPickerActionCallback = object : ThumbnailPickerView.ActionCallback {
        override fun onLoadThumbs(imagesCountPerScreen: Int) {
            coverViewModel.setThumbParams(imagesCountPerScreen)
        }

        override fun onPositionChanged(positionMs: Long) {
            coverViewModel.setVideoPosition(positionMs)
        }
    }

    /**
     * Created lazily as one instance, so the removeObserver in handleBackPressed detaches the same
     * object that the Done button attached. When getContentIfNotHandled yields null, the observer
     * only logs a warning.
     */
    private val coverImageObserver by lazy(LazyThreadSafetyMode.NONE) {
        Observer<Event<CoverDataState>> {
            when (val state = it.getContentIfNotHandled()) {
                is CoverDataState.Success -> {
                    showProgress(false)
                    actionCallback?.onCoverNext(state.uri)
                }

                is CoverDataState.Progress -> {
                    requireView()
                        .findViewById<WaitDialogView>(R.id.extendedCoverImageWaitDialog)
                        .setText(R.string.cover_progress_text)
                    showProgress(true)
                }

                is CoverDataState.Stopped -> showProgress(false)

                is CoverDataState.Failed -> {
                    showProgress(false)
                    requireView()
                        .findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView)
                        .showSnackbar(R.string.err_cover_image)
                }

                null -> Log.w(TAG, "Unhandled state - null")
            }
        }
    }

    /**
     * Enabled from the start. When handleBackPressed does not consume the press, the callback
     * disables itself and sends back through the activity again, so the next handler or the
     * default behaviour runs. It stays disabled afterwards.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!handleBackPressed()) {
                this.isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * A denied permission is ignored here, and the gallery opens only when it is granted.
     */
    override fun onGalleryPermissionsGranted(granted: Boolean) {
        if (granted) {
            openGallery()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Callback is taken from the parent fragment first, then from the host context
        actionCallback = when {
            parentFragment is CoverActionCallback -> parentFragment as CoverActionCallback
            this.context is CoverActionCallback -> this.context as CoverActionCallback
            else -> {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get CoverActionCallback callback")
                }
                null
            }
        }

        // Registered with this fragment as the lifecycle owner, so the dispatcher drops the
        // callback when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        observeData()
    }

    /**
     * Frees the player that was bound to the surface holder in onResume or onExportStopped.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        coverViewModel.releaseResources(
            requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder
        )
    }

    /**
     * Done is disabled while the wait dialog shows, so a second takeCover can't start during
     * progress.
     */
    private fun showProgress(show: Boolean) {
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = !show
        requireView().findViewById<WaitDialogView>(R.id.extendedCoverImageWaitDialog).isVisible =
            show
    }

    /**
     * peekContent reads the state without consuming the event. During Progress, the job is stopped
     * and the observer is detached, so a late Success no longer reaches onCoverNext, and the press
     * is consumed. Otherwise the external photo is dropped and false lets back proceed.
     */
    fun handleBackPressed(): Boolean {
        return if (coverViewModel.videoCoverData.value?.peekContent() == CoverDataState.Progress) {
            coverViewModel.stopCoverProgress()
            coverViewModel.videoCoverData.removeObserver(coverImageObserver)
            true
        } else {
            coverViewModel.removeExternalPhoto()
            false
        }
    }

    private fun initViews() {
        // Every button below passes this one handler to handleOneActionPerInterval.
        val actionHandler = coverViewModel.actionHandler

        // Apply cover and set up observer for result
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton)
            .handleOneActionPerInterval(actionHandler) {
                // Done is disabled right away, before any Progress state arrives. Observing again
                // with the same observer and viewLifecycleOwner is accepted by LiveData.
                requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled =
                    false
                coverViewModel.takeCover()
                coverViewModel.videoCoverData.observe(viewLifecycleOwner, coverImageObserver)
            }

        // Cancel cover changes
        requireView().findViewById<TextView>(R.id.extendedCoverImageCancelButton)
            .handleOneActionPerInterval(actionHandler) {
                actionCallback?.onCoverCancel()
            }

        // The gallery button is shown only when editorConfig.supportsGalleryOnCover is true. If
        // storage permissions are missing, the request goes to actionCallback, and the answer
        // comes back through onGalleryPermissionsGranted.
        requireView().findViewById<TextView>(R.id.extendedCoverImageChooseGalleryButton)
            .isVisible = coverViewModel.editorConfig.supportsGalleryOnCover
        requireView().findViewById<TextView>(R.id.extendedCoverImageChooseGalleryButton)
            .handleOneActionPerInterval(actionHandler) {
                val activity = requireActivity()
                if (activity.permissionsGranted(getPermissionsForStorage())) {
                    openGallery()
                } else {
                    actionCallback?.onGalleryPermissionsRequest()
                }
            }

        requireView().findViewById<TextView>(R.id.extendedCoverImageDeleteCoverButton)
            .handleOneActionPerInterval(actionHandler) {
                // The externalPhotoData observer in observeData then updates the delete button and
                // the picker from the new value.
                coverViewModel.clearSelectionOfExternalImage()
            }

        requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker)
            .actionCallback = thumbnailPickerActionCallback
    }

    private fun openGallery() {
        // The MIME filter limits the system picker to images.
        choosePhotoFromGallery.launch("image/*")
    }

    private fun observeData() {
        // Uri.EMPTY means no external photo, which hides the delete button and its background and
        // enables the picker. Any other uri shows both views and disables the picker, so no frame
        // can be picked while a gallery image is chosen. The photo view is reloaded with the cache
        // skipped.
        coverViewModel.externalPhotoData.nonNull().observe(viewLifecycleOwner) { photoUri ->
            val isPhotoDefined = photoUri != Uri.EMPTY
            requireView().findViewById<TextView>(R.id.extendedCoverImageDeleteCoverButton).isVisible =
                isPhotoDefined
            requireView().findViewById<View>(R.id.extendedCoverImageDeleteCoverBackground).isVisible =
                isPhotoDefined
            imageLoader.loadImage(
                view = requireView().findViewById(R.id.extendedCoverImageExternalPhoto),
                uri = photoUri,
                skipCache = true
            )

            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).isEnabled =
                !isPhotoDefined
        }

        // A null meta value returns early and leaves the picker unchanged.
        coverViewModel.thumbnailsMetaData.nonNull().observe(viewLifecycleOwner) { meta ->
            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker)
                .setThumbsMeta(meta ?: return@observe)
        }

        // Tied to the view lifecycle, so it ends when the view is destroyed. Collection pauses below
        // STARTED, and collectLatest drops an unfinished update when a newer list arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            coverViewModel.thumbnailsBitmapData.collectLatest { bitmapList ->
                requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker)
                    .setThumbs(bitmapList.filterNotNull())
            }
        }

        // getContentIfNotHandled lets each error event show a snackbar at most once.
        coverViewModel.playbackError.nonNull().observe(viewLifecycleOwner, Observer {
            it?.getContentIfNotHandled()?.let { error ->
                requireView().findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView)
                    .showSnackbar(error)
            }
        })
    }

    /**
     * Registered while the fragment is being constructed, as registerForActivityResult requires.
     * The uri, null if the user cancels, is passed on unchanged, and a false result from the view
     * model shows the unsupported-file snackbar.
     */
    private val choosePhotoFromGallery =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val contentResolver = requireContext().contentResolver

            val isPhotoScanSuccessfullyLaunched =
                coverViewModel.onExternalPhotoChosen(uri, contentResolver)

            if (!isPhotoScanSuccessfullyLaunched) {
                requireView()
                    .findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView)
                    .showSnackbar(R.string.err_file_not_supported)
            }
        }

    /**
     * Hides the surface and frees the player so export can run. Done stays disabled until
     * onExportStopped or onExportFinished enables it again.
     */
    override fun onExportStarted() {
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible =
            false

        // Release player before export starts
        coverViewModel.releaseResources(
            requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder
        )
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = false
    }

    /**
     * Refreshes the thumbnails and enables Done. The picker is enabled only when the cover isn't a
     * gallery photo. After a storage denial, the player is released first, then set up again on
     * the same holder, and the external photo is dropped.
     */
    override fun onExportStopped(deniedStoragePermissions: Boolean) {
        requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker)
            .forceInvalidate()
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = true
        if (!coverViewModel.isPhotoFromGallery) {
            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).isEnabled =
                true
        }

        if (deniedStoragePermissions) {
            // Denied storage write permission case
            coverViewModel.releaseResources(requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        }

        // Resume preview
        coverViewModel.setup(requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        coverViewModel.removeExternalPhoto()
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible = true
    }

    /**
     * Unlike onExportStopped, this doesn't restart the preview or show the surface again.
     */
    override fun onExportFinished() {
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = true
    }

    /**
     * Sets up the preview on every resume and makes the surface visible, which undoes the hiding
     * done in onExportStarted.
     */
    override fun onResume() {
        super.onResume()
        coverViewModel.setup(requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible = true
    }
}
