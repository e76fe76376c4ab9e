/*
 * Runs the whole video creation flow in one activity: it reads the entry point and optional inputs
 * from the launching intent, checks the license, and swaps camera, trimmer, editor, cover and
 * effect fragments in one container. Fragments report back through the callback interfaces this
 * class implements, and most moves go through the fragment manager's back stack. The view model is
 * created only after the license check, and it feeds editor openings, session restores and export
 * progress back through LiveData observers. onStart works out the required permissions each time
 * it runs and then starts the flow for the entry point. The viewState property drives the loading
 * overlay and blocks back presses while an import or export runs.
 */
package com.fenriro.sdk.ve.flow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorFragment
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.cameraui.session.CameraSessionType
import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.OnDraftResultHandler
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.ActionPerIntervalHandler
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.MediaNavigationProcessor
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.handleOneActionPerInterval
import com.fenriro.sdk.core.ext.isNotNullOrEmpty
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.CameraPermissionRequestConsumer
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.GalleryPermissionRequestConsumer
import com.fenriro.sdk.core.ui.InfoAlertDialogFragment
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.addFragment
import com.fenriro.sdk.core.ui.ext.makeSystemWindowsTransparent
import com.fenriro.sdk.core.ui.ext.permissionsForCamera
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.removeAllFragmentsImmediate
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.ext.showInfoAlertDialog
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.ext.shouldShowRequestPermissionsRationale
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.export.data.ExportStopReason
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.analytics.FlowAnalyticsEvent
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.containsPipVideo
import com.fenriro.sdk.ve.domain.toVideoRecordRange
import com.fenriro.sdk.ve.ext.VideoEditorLicenceUtils
import com.fenriro.sdk.ve.flow.databinding.ActivityVideoCreationBinding
import com.fenriro.sdk.ve.flow.session.RestoreSessionArgs
import com.fenriro.sdk.veui.data.CoverActionCallback
import com.fenriro.sdk.veui.data.NoSpaceLeftException
import com.fenriro.sdk.veui.domain.CoverProvider
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.LoadingType
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ext.popFragmentByTag
import com.fenriro.sdk.veui.ext.startApplicationSettings
import com.fenriro.sdk.veui.ui.OnExportHandler
import com.fenriro.sdk.veui.ui.OnObjectEffectEditorActionHandler
import com.fenriro.sdk.veui.ui.OnStickerEffectChangeHandler
import com.fenriro.sdk.veui.ui.OnTextEffectChangeHandler
import com.fenriro.sdk.veui.ui.autocut.AutoCutFragment
import com.fenriro.sdk.veui.ui.cover.ExtendedCoverImageFragment
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import com.fenriro.sdk.veui.ui.interaction.EditorInteractionsDialog
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoFragment
import com.fenriro.sdk.veui.ui.sticker.EditorStickersDialog
import com.fenriro.sdk.veui.ui.text.TextOnMaskFragment
import com.fenriro.sdk.veui.ui.text.TextOnVideoFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerFragment
import java.lang.ref.WeakReference
import java.util.Deque
import java.util.LinkedList
import java.util.Stack
import kotlin.LazyThreadSafetyMode
import kotlin.properties.Delegates
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import androidx.lifecycle.ViewModelLazy
import org.koin.android.ext.android.getKoinScope

/**
 * Acts as the host for every callback its fragments raise, so a fragment never needs a reference
 * to another fragment; each callback either swaps the fragment in the shared container or forwards
 * the call to a fragment found by interface type.
 */
class VideoCreationActivity :
    AppCompatActivity(),
    VideoTrimmerFragment.ActionCallback,
    CameraFragment.OnActionCallback,
    EditorFragment.OnActionCallback,
    CoverActionCallback,
    OnObjectEffectEditorActionHandler,
    OnTextEffectChangeHandler,
    OnStickerEffectChangeHandler,
    OnGalleryResultHandler,
    OnDraftResultHandler
{

    // Inflated before the license branch in onCreate, so the revoked-license view can be shown
    // even when the editor flow never starts.
    private lateinit var binding: ActivityVideoCreationBinding

    // Set only at the end of startEditorFlow and read in onStart: when true, the fragment manager
    // has already rebuilt the screens, so onStart only reveals the container instead of running
    // the entry-point action again.
    private var isStateRestored = false // flag to have info if onCreate method restored state or not

    // Assigned only in startEditorFlow, after both license checks pass. When the license check
    // finishes the activity, it stays unset, which is why onStart, onStop and onDestroy test
    // isInitialized before touching it.
    internal lateinit var viewModel: VideoCreationViewModel

    // Injected through Koin; given the finished result on a successful export, and called without
    // a result when export is skipped or runs in the background.
    private val exportResultHandler: ExportResultHandler by inject()

    // Asked in shouldGoToTrimmer whether media imported in NORMAL gallery mode should open in the
    // trimmer.
    private val navigationToTrimHandler: MediaNavigationProcessor by inject()

    // The cast has no null fallback, so the launching intent must carry this extra; each companion
    // builder always puts one. The NONE mode skips locking, which is fine as long as every read
    // happens on one thread.
    private val entryPoint: EntryPoint by lazy(LazyThreadSafetyMode.NONE) {
        intent.getSerializableExtra(EXTRA_ENTRY_POINT) as EntryPoint
    }

    // Passed unchanged to viewModel.exportData when an export starts; null when the caller gave
    // none.
    private val additionalExportData: Parcelable? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra(EXTRA_ADDITIONAL_EXPORT_DATA)
    }

    // The literal key must match the one written in buildIntentInternal, since it is not shared
    // through a constant.
    private val audioTrack: TrackData? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra("EXTRA_AUDIO_TRACK_DATA")
    }

    // Each element is cast to Uri. A missing extra gives an empty array, and then the trimmer and
    // editor permission handlers do nothing.
    private val predefinedVideos: Array<Uri> by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableArrayExtra(EXTRA_PREDEFINED_VIDEOS)?.map { it as Uri }?.toTypedArray() ?: emptyArray()
    }

    // Read with a literal key that must match buildIntentInternal; verifyProtectedFeatures checks
    // its video when the entry point is PIP.
    private val pictureInPictureConfig: PipConfig? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra("EXTRA_PICTURE_IN_PICTURE_CONFIG")
    }

    // onStart can call onDraftsPermissionsGranted on every start, so this flag makes sure the
    // predefined draft reaches the view model only once.
    private var isPredefinedDraftAlreadySet = false

    // Null for every entry point except DRAFTS launched with a draft. When null, the drafts UI is
    // requested instead.
    private val predefinedDraft: Draft? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra(EXTRA_PREDEFINED_DRAFT)
    }

    // Counts as granted only when no result in the map is false. The current fragment hears the
    // outcome either way, and on denial a dialog offers the app settings.
    private val requestGalleryPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
            val permissionsGranted = !resultMap.values.any { !it }
            val fragment = getCurrentFragment()
            (fragment as? GalleryPermissionRequestConsumer)?.onGalleryPermissionsGranted(permissionsGranted)
            if (!permissionsGranted) {
                supportFragmentManager.showInfoAlertDialog(
                    getString(R.string.permission_gallery_description_message),
                    getString(R.string.permission_dialog_settings),
                    block1 = VideoCreationActivityGalleryPermissionsSettings(this)
                )
            }
        }

    // Works the same way as the gallery launcher, but reports to a CameraPermissionRequestConsumer
    // and uses the camera message.
    private val requestCameraPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
            val permissionsGranted = !resultMap.values.any { !it }
            val fragment = getCurrentFragment()
            (fragment as? CameraPermissionRequestConsumer)?.onCameraPermissionsGranted(permissionsGranted)
            if (!permissionsGranted) {
                supportFragmentManager.showInfoAlertDialog(
                    getString(R.string.permission_camera_description_message),
                    getString(R.string.permission_dialog_settings),
                    block1 = VideoCreationActivityCameraPermissionsSettings(this)
                )
            }
        }

    // Sends only the denied permission names to onRequiredPermissionsDenied, so its rationale
    // check covers just those names.
    private val requestRequiredPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
            if (resultMap.containsValue(false)){
                onRequiredPermissionsDenied(
                    resultMap.filterValues { !it }.keys.toTypedArray()
                )
            } else {
                onRequiredPermissionsGranted()
            }
        }

    // Only the storage result decides. If just POST_NOTIFICATIONS is refused, the export still
    // starts, and the export fragment is told it stopped only when storage was refused.
    private val requestExportPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
            if (resultMap[Manifest.permission.WRITE_EXTERNAL_STORAGE] == false) {
                val fragment = getCurrentFragment() as? OnExportHandler
                fragment?.onExportStopped(deniedStoragePermissions = true)
            } else {
                startExport()
            }
        }

    // Any refusal throws away the stored session and opens a new camera session. Full approval
    // runs the action that onRestoreSession stored.
    private val requestPermissionsToRestoreSession =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
            if (resultMap.containsValue(false)) {
                discardRestoreAction()
            } else {
                restoreSessionAction()
            }
        }

    // A no-op until onRestoreSession replaces it. The permission launcher above runs whatever
    // value is stored here when the result comes back.
    private var restoreSessionAction: () -> Unit = {}

    // Every assignment reacts: the first progress shows the loading sheet, later ones update it,
    // and Normal hides the blur and the sheet.
    private var viewState: ViewState by VideoCreationActivityViewStateObserver(ViewState.Normal, this)

    // One shared instance, so showImportLoadingScreen can remove exactly the observer that
    // importGalleryResources added.
    private val videoImportProcessObserver = object : Observer<Event<VideoCreationViewModel.VideoImportProcess>> {

        // Must be set before observing starts, because reading an unset lateinit throws.
        // importGalleryResources sets it each time, so the latest import's mode applies.
        lateinit var mode: OpenGalleryMode

        override fun onChanged(event: Event<VideoCreationViewModel.VideoImportProcess>) {

            // A null content, meaning an event already handled, falls into the else branch and is
            // only logged.
            when(val state = event.getContentIfNotHandled()) {
                is VideoCreationViewModel.VideoImportProcess.InProgress -> {
                    viewState = ViewState.ImportVideo(state.progress)
                }
                is VideoCreationViewModel.VideoImportProcess.Success -> {
                    viewState = ViewState.Normal
                    handleVideoRangeList(state.videoRangeList, mode)
                }
                is VideoCreationViewModel.VideoImportProcess.Failure -> {
                    viewState = ViewState.Normal
                    handleVideoCreationFailed(state, mode)
                }
                else -> Log.w(TAG, "Unhandled state - $state")
            }
        }
    }

    // Turns each export result into a view state and fragment notifications, comparing it with the
    // view state and result that were current before it arrived.
    private val videoExportProcessObserver = Observer<ExportResult> { data ->
        val exportFragment = getCurrentFragment() as? OnExportHandler
        // Captured before any assignment, because assigning viewState changes it at once and the
        // stop and success checks need the earlier value.
        val previousViewState = viewState
        // Tells the fragment about a stop only if an export progress state was showing. A terminal
        // result that LiveData delivers again to a new observer, while the state is Normal, stays
        // silent.
        val onExportStopped: () -> Unit = {
            if (previousViewState is ViewState.ExportVideo) {
                exportFragment?.onExportStopped(deniedStoragePermissions = false)
            }
        }
        when (data) {
            is ExportResult.Progress -> {
                viewState = ViewState.ExportVideo(data.percentage)
                // exportResult still holds the previous delivery here. For example, Inactive then
                // Progress(5) calls onExportStarted, but Progress(5) then Progress(10) does not.
                val isFirstProgressShown = exportResult is ExportResult.Progress == false
                if (isFirstProgressShown) {
                    exportFragment?.onExportStarted()
                }
            }
            is ExportResult.Success -> {
                viewState = ViewState.Normal
                // The handler receives the result before the activity decides whether to finish,
                // so it runs in both branches.
                exportResultHandler.doAction(this, data)
                if (previousViewState is ViewState.ExportVideo) {
                    // The success branch acts only when this activity had shown export progress,
                    // so a success delivered again after recreation neither finishes nor notifies.
                    if (viewModel.forceFinishAfterExport(data)) {
                        Log.d(TAG, "Export completed successfully - finish")
                        finish()
                    } else {
                        Log.d(TAG, "Export completed successfully - proceed editing")
                        exportFragment?.onExportFinished()
                    }
                }
            }
            is ExportResult.Error -> {
                viewState = ViewState.Normal
                findViewById<FrameLayout>(R.id.videoCreationParentView).showSnackbar(
                    resId = data.type.messageResId
                )
                onExportStopped()
            }
            is ExportResult.Stopped -> {
                viewState = ViewState.Normal
                onExportStopped()
                // Only an interrupted stop offers a restart dialog, which runs startExport again.
                // Other stop reasons end quietly.
                if (data.reason == ExportStopReason.INTERRUPT) {
                    showExportInterruptedConfirmationDialog()
                }
            }
            is ExportResult.Inactive -> {
                viewState = ViewState.Normal
                onExportStopped()
            }
        }
        // Updated last, so the next delivery compares against this one when checking for the first
        // progress.
        exportResult = data
    }

    /**
     * Tasks that should be done on [onStart] life cycle method,
     * e.g. when the fragment manager state is already saved
     */
    private val pendingOnStartTasks: Deque<() -> Unit> = LinkedList()

    // Used only for the revoked-license button, so repeated taps within its interval count as one
    // action.
    private val actionHandler: ActionPerIntervalHandler by lazy(LazyThreadSafetyMode.NONE) { ActionPerIntervalHandler() }
    // Starts as Inactive so that the first Progress delivery counts as the start of an export.
    private var exportResult: ExportResult = ExportResult.Inactive

    // An empty selection means the user left the gallery. Each mode undoes that in its own way,
    // and a non-empty selection either starts an import or sets a camera background.
    override fun handleGalleryResult(mode: OpenGalleryMode, uris: List<Uri>) {
        when(mode) {
            OpenGalleryMode.NORMAL -> {
                if (uris.isNotEmpty()) {
                    importGalleryResources(uris, mode)
                } else {
                    // With nothing chosen in NORMAL mode there is nothing to edit, so the gallery
                    // step is backed out like a back press.
                    onBackPressed()
                }
            }
            OpenGalleryMode.ADD_TO_TRIMMER -> {
                if (uris.isNotEmpty()) {
                    importGalleryResources(uris, mode)
                } else {
                    // Pops whatever screen sits over the trimmer, so the user returns to the
                    // trimmer with its clips unchanged.
                    if (getCurrentFragment() !is VideoTrimmerFragment) {
                        getCurrentFragment()?.tag?.let {
                            supportFragmentManager.popFragmentByTag(it)
                        }
                    }
                }
            }
            OpenGalleryMode.AUTOCUT -> {
                if (uris.isNotEmpty()) {
                    importGalleryResources(uris, mode)
                } else {
                    onBackPressed()
                }
            }
            // The top screen is popped in both cases, unless it is the camera, so the camera is
            // back on top before the background is set.
            OpenGalleryMode.FEATURE_BACKGROUND -> {
                if (getCurrentFragment() !is CameraFragment) {
                    getCurrentFragment()?.tag?.let {
                        supportFragmentManager.popFragmentByTag(it)
                    }
                }
                if (uris.isNotEmpty()) {
                    // Only the first selected uri is used as the camera background; any further
                    // selections are ignored.
                    getCameraFragment()?.setResourceForBackground(uri = uris.first())
                }
            }
            else -> Unit
        }
    }

    // Shows the spinner and pops every back stack entry, because popping with a null name and the
    // inclusive flag clears the whole stack before the view model loads the chosen draft.
    override fun handleCurrentDraftChanged(selectedDraft: Draft) {
        showProgressBar(true)
        supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
        viewModel.setCurrentDraft(selectedDraft)
    }

    // Processing starts before the observer is attached. Because LiveData hands the latest value
    // to a new observer, progress that was posted before this point is still shown.
    private fun importGalleryResources(uris: List<Uri>, mode: OpenGalleryMode) {
        viewModel.processSelectedResources(uris)
        val observer = videoImportProcessObserver.also {
            it.mode = mode
        }
        viewModel.videoImportProcess.observe(this, observer)
    }

    // When the system says a rationale should be shown, a dialog explains the need first and the
    // request starts from its button. Otherwise the request starts at once.
    override fun onGalleryPermissionsRequest() {
        if (shouldShowRequestPermissionsRationale(permissionsForStorage)) {
            supportFragmentManager.showInfoAlertDialog(
                getString(R.string.permission_gallery_description_message),
                getString(R.string.permission_dialog_allow),
                block1 = { requestGalleryPermissions() }
            )
        } else {
            requestGalleryPermissions()
        }
    }

    override fun onCameraPermissionsRequest() {
        if (shouldShowRequestPermissionsRationale(permissionsForCamera)) {
            supportFragmentManager.showInfoAlertDialog(
                getString(R.string.permission_camera_description_message),
                getString(R.string.permission_dialog_allow),
                block1 = { requestCameraPermissions() }
            )
        } else {
            requestCameraPermissions()
        }
    }

    override fun onEditorBack() {
        onBackPressed()
    }

    // When export is skipped, the session is discarded and the handler is called without a result.
    // Otherwise the cover provider picks either the cover screen or a direct export. A saved draft
    // is exported in both cases.
    override fun onEditorNext(skipExport: Boolean, savedDraft: Draft?) {
        if (skipExport) {
            viewModel.discardLastSessionAndCreateNew()
            exportResultHandler.doAction(this)
        } else {
            when (viewModel.coverProvider) {
                CoverProvider.EXTENDED -> showExtendedCoverImage()
                CoverProvider.NONE -> prepareExport()
                else -> Unit
            }
        }
        savedDraft?.let {
            viewModel.exportDraft(activity = this, draft = it)
        }
    }

    // The activity is passed through a WeakReference, so the launcher does not keep it alive.
    override fun onEditorHandleMusic(videoRanges: VideoRangeList) {
        viewModel.musicEditorLauncher.launchMusicEditor(
            containerId = R.id.videoCreationFragmentContainer,
            WeakReference(this@VideoCreationActivity),
            videoRanges
        )
    }

    override fun onEditorOpenInteractions() {
        EditorInteractionsDialog.newInstance().show(supportFragmentManager, "EditorInteractionsDialog")
    }

    override fun onEditorOpenInteractionOnVideo(effect: ObjectEffect.InteractionEffect) {
        showInteractionOnVideo(effect)
    }

    override fun onEditorAddInteractionOnVideo() {
        showInteractionOnVideo()
    }

    // Replaces the editor in the container and puts it on the back stack. A null effect gives a
    // null uuid, which starts a new blur.
    override fun onEditorOpenBlur(videoRanges: VideoRangeList, effect: ObjectEffect.BlurEffect?) {
        val fragment = BlurEffectEditorFragment.newInstance(videoRanges, effect?.uuid)
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = "BlurEditorFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    override fun onEditorOpenTrimmer(videoRanges: VideoRangeList, trackData: TrackData?, aspectSettings: AspectSettings?) {
        showTrimmer(videoRanges, trackData, aspectSettings)
    }

    // The cover is stored only when export parameters already exist; prepareExport runs either
    // way.
    override fun onCoverNext(coverUri: Uri) {
        viewModel.exportParamsHolder.exportTaskParams?.coverUri = coverUri
        prepareExport()
    }

    override fun onCoverCancel() {
        onBackPressed()
    }

    // Saves the ranges as the editor session before opening. The editor itself opens through
    // openEditorEventData, not by a direct fragment transaction.
    override fun onCameraOpenEditor(videos: List<VideoDetails>, trackData: TrackData?) {
        val videoRanges = videos.map { it.toVideoRecordRange() }
        viewModel.saveEditorSession(videoRanges)
        viewModel.addCameraTrackToMusicEffects(videos = videos, trackData)
        val videoRangeList = VideoRangeList(videoRanges)
        val hasPipVideo = videoRangeList.containsPipVideo()
        val args = EditorArgs(videoRanges = videoRangeList, hasPipVideo = hasPipVideo)
        handleRecordedVideo(args)
    }

    override fun onCameraOpenTextOnMask() {
        showTextOnMask()
    }

    // Items that are already VideoRecordRange are kept as they are, so their range data survives;
    // other items are converted.
    override fun onCameraOpenTrimmer(videos: List<VideoDetails>, trackData: TrackData?) {
        val videoRanges = videos.map {
            it as? VideoRecordRange ?: it.toVideoRecordRange()
        }
        showTrimmer(VideoRangeList(videoRanges), trackData)
    }

    // Keeps the screen on while the camera asks for it, for example during recording, and clears
    // the flag otherwise.
    override fun cameraKeepScreenOn(keep: Boolean) {
        if (keep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCameraOverlayReady() {
        showFragmentContainer()
    }

    override fun onCameraOpening(opening: Boolean) {
        showProgressBar(visible = opening)
    }

    // If the trimmer is not on top, the top fragment is popped by its tag. After
    // onSaveInstanceState a transaction is not allowed, so the pop waits in pendingOnStartTasks
    // until the next onStart.
    override fun onTrimmerReady() {
        if (getCurrentFragment() !is VideoTrimmerFragment) {
            getCurrentFragment()?.tag?.let {
                if (!supportFragmentManager.isStateSaved) {
                    supportFragmentManager.popFragmentByTag(it)
                } else {
                    //If state is saved we should remove the fragment on the onStart method
                    pendingOnStartTasks.push {
                        supportFragmentManager.popFragmentByTag(it)
                    }
                }
            }
        }
    }

    override fun onTrimmerBack() {
        onBackPressed()
    }

    // Works like the camera route to the editor, but the music track is built from the trimmed
    // ranges and no editor session is saved here.
    override fun onTrimmerOpenEditor(videoRanges: List<VideoRecordRange>, trackData: TrackData?) {
        viewModel.addTrimmedCameraTrackToMusicEffects(recordRanges = videoRanges, trackData)
        val videoRangeList = VideoRangeList(videoRanges)
        val hasPipVideo = videoRangeList.containsPipVideo()
        val args = EditorArgs(videoRanges = videoRangeList, hasPipVideo = hasPipVideo)
        handleRecordedVideo(args)
    }

    // Forwards to the first attached fragment that implements the handler. The activity is not in
    // the fragments list, so the call does not come back here.
    override fun onTextEditorEffectChanged(effect: ObjectEffect.TextEffect) {
        supportFragmentManager.fragments.filterIsInstance<OnTextEffectChangeHandler>()
            .firstOrNull()?.onTextEditorEffectChanged(effect)
    }

    override fun onTextEditorEffectAdded(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        defaultScale: Float
    ) {
        supportFragmentManager.fragments.filterIsInstance<OnTextEffectChangeHandler>()
            .firstOrNull()?.onTextEditorEffectAdded(bitmap, appearanceParams, defaultScale)
    }

    override fun onTextEditorEffectRemoved(effect: ObjectEffect.TextEffect) {
        supportFragmentManager.fragments.filterIsInstance<OnTextEffectChangeHandler>()
            .firstOrNull()?.onTextEditorEffectRemoved(effect)
    }

    // Resets the screen under the text editor once the text editor is done.
    override fun onTextEditorDone() {
        (getPreviousFragment() as? SdkBaseFragment)?.resetState()
    }

    override fun onStickerEffectAdded(params: StickerEffectCreationParams) {
        supportFragmentManager.fragments.filterIsInstance<OnStickerEffectChangeHandler>()
            .firstOrNull()?.onStickerEffectAdded(params)
    }

    // Both arguments are ignored, so every transition this activity asks for uses slide_down and
    // slide_up.
    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        super.overridePendingTransition(
            R.anim.slide_down,
            R.anim.slide_up
        )
    }

    // A license without the video editor finishes at once. Otherwise the validity check runs in
    // lifecycleScope, so the editor flow may start after onStart has run; that onStart then does
    // nothing because the view model is not yet set.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoCreationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (!VideoEditorLicenceUtils.supportsVeSdk) {
            Log.w(
                TAG, "Your license does not support Video Editor SDK"
            )
            finish()
        } else {

            lifecycleScope.launch {
                if (!FenriroLicenseManager.isLicenseValid()) { //case of License is revoked
                    showRevokedLicenseState()
                } else {
                    startEditorFlow(savedInstanceState)
                }
            }

        }
    }

    // The only way out of this screen is the button, which finishes the activity; no fragment is
    // shown.
    private fun showRevokedLicenseState() {
        binding.revokedLicenseParentView.root.isVisible = true
        binding.revokedLicenseParentView.revokedLicenseButton.handleOneActionPerInterval(actionHandler) {
            finish()
        }
    }

    // Order matters: the view model must exist before any other step uses it, observers are
    // attached before the flag is set, and onStart relies on the view model being initialized when
    // it runs.
    private fun startEditorFlow(savedInstanceState: Bundle?) {
        // The view model is built with ViewModelLazy and the Koin scope, and .value creates it or
        // returns the one that survived a configuration change.
        viewModel = ViewModelLazy(
            VideoCreationViewModel::class,
            VideoCreationActivityViewModelStore(this),
            VideoCreationActivityViewModelFactory(this, null, null, getKoinScope())
        ).value
        // A missing EXTRA_BUNDLE is replaced with an empty Bundle, so the view model always gets a
        // bundle.
        viewModel.onCreate(intent.extras?.getBundle(EXTRA_BUNDLE) ?: Bundle())
        makeSystemWindowsTransparent()
        verifyProtectedFeatures(onFailure = { finish() })
        // If permissions were taken away while the app was in the background, the restored
        // fragments are dropped, so the flow starts over after onStart asks for permissions.
        if (!permissionsGranted(getRequiredPermissions())) {
            supportFragmentManager.removeAllFragmentsImmediate()
        }

        viewModel.refreshExportFlow()
        observeData()

        onVideoEditorOpened()
        isStateRestored = savedInstanceState != null

    }

    override fun onStop() {
        Log.d(TAG, "onStop")
        // Passes the current view state, so the view model knows whether an import or export was
        // running when the screen stopped.
        if (::viewModel.isInitialized) viewModel.onStop(viewState)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        if (::viewModel.isInitialized) viewModel.resetEffectRepository()
    }

    // Applies only to the PIP entry point. A config with a non-empty video on a build without PIP
    // support shows a snackbar and then runs onFailure, which finishes the activity.
    private fun verifyProtectedFeatures(onFailure: () -> Unit) {
        if (entryPoint == EntryPoint.PIP) {
            val hasVideo = pictureInPictureConfig?.video?.isNotNullOrEmpty() ?: false
            if (hasVideo && !viewModel.supportsPip) {
                findViewById<FrameLayout>(R.id.videoCreationParentView).showSnackbar(
                    resId = R.string.pip_not_supported
                )
                onFailure()
            }
        }
    }

    // Runs on every start, checking in this order: editor support, granted permissions, rationale
    // dialog, and finally a direct permission request.
    override fun onStart() {
        super.onStart()

        if (::viewModel.isInitialized) {
            when {
                !viewModel.supportsEditor() -> showSdkNotSupportedDialog()
                permissionsGranted(getRequiredPermissions()) -> {
                    // After recreation the fragment manager has already rebuilt the screens, so
                    // running the entry-point action again would stack duplicates.
                    if (isStateRestored) {
                        showFragmentContainer()
                    } else {
                        onRequiredPermissionsGranted()
                    }
                }
                shouldShowRequestPermissionsRationale(getRequiredPermissions()) -> {
                    supportFragmentManager.showInfoAlertDialog(
                        messageId = getAlertMessageOnDeniedPermissions(),
                        positiveButtonText = getString(R.string.permission_dialog_allow),
                        block1 = { requestRequiredPermissions() },
                        block2 = { finish() }
                    )
                }
                else -> {
                    requestRequiredPermissions()
                }
            }

            // Drained after the checks above, once transactions are allowed again, for example to
            // run a pop that onTrimmerReady put off.
            while (pendingOnStartTasks.isNotEmpty()) {
                pendingOnStartTasks.pop().invoke()
            }
        }
    }

    // Acts only when no screen is shown yet. It asks the view model to restore a session, whose
    // result comes back through lastSessionData, and removes leftover info dialogs such as the
    // permission dialogs.
    private fun onCameraPermissionsGranted() {
        if (
            getCameraFragment() == null
            && getEditorFragment() == null
            && getTrimmerFragment() == null
            && getCurrentFragment() == null
        ) {
            viewModel.restoreSession()
            supportFragmentManager.fragments.forEach {
                when (it) {
                    is InfoAlertDialogFragment -> {
                        supportFragmentManager.beginTransaction().remove(it).commit()
                    }
                }
            }
        }
    }

    // Does nothing without predefined videos. The trimmer opens only if it is not already present.
    private fun onTrimmerPermissionsGranted() {
        if (predefinedVideos.isNotEmpty()) {
            openTrimmerWithPredefinedVideos()
        }
    }

    private fun onEditorPermissionsGranted() {
        if (predefinedVideos.isNotEmpty()) {
            openEditorWithPredefinedVideos()
        }
    }

    // Without a predefined draft, the provider either returns a UI intent, which is handed on and
    // the container shown, or returns a draft directly. A returned draft is set only when no
    // editor is open, so a restart does not reload it.
    private fun onDraftsPermissionsGranted() {
        viewModel.clearThumbCollectorsCache()

        when(predefinedDraft) {
            null -> {
                val featureProvider = viewModel.draftsContentProvider
                when(val draftsResponse = featureProvider.requestContent(applicationContext, bundleOf())) {
                    is ContentFeatureProvider.Result.RequestUi -> {
                        featureProvider.handleResult(WeakReference(this), draftsResponse.intent) {}
                        showFragmentContainer()
                    }
                    is ContentFeatureProvider.Result.Content<*> -> {
                        val draft = draftsResponse.content as Draft
                        if (getEditorFragment() == null) {
                            viewModel.setCurrentDraft(draft)
                        }
                    }
                    else -> Log.w(TAG, "Unhandled state - $draftsResponse")
                }
            }
            else -> {
                if (!isPredefinedDraftAlreadySet) {
                    // The non-null assertion holds because this branch is reached only when
                    // predefinedDraft is not null.
                    viewModel.setCurrentDraft(predefinedDraft!!)
                    isPredefinedDraftAlreadySet = true
                }
            }
        }
    }

    // Called from onStart and from the required-permissions result. Each handler checks on its own
    // whether its screen already exists, and GALLERY does nothing.
    private fun onRequiredPermissionsGranted() = when (entryPoint) {
        EntryPoint.CAMERA -> onCameraPermissionsGranted()
        EntryPoint.PIP -> onCameraPermissionsGranted()
        EntryPoint.TRIMMER -> onTrimmerPermissionsGranted()
        EntryPoint.GALLERY -> onGalleryPermissionsGranted()
        EntryPoint.DRAFTS -> onDraftsPermissionsGranted()
        EntryPoint.EDITOR -> onEditorPermissionsGranted()
        else -> Unit
    }

    // executePendingTransactions attaches the camera fragment at once instead of waiting for the
    // next frame.
    private fun openCamera() {
        viewModel.setActiveAudioTrack(audioTrack)
        val fragment = CameraFragment.newInstance(audioTrack, pictureInPictureConfig, CameraSessionType.NEW_SESSION)
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = "CameraFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
        supportFragmentManager.executePendingTransactions()
    }

    // Guarded by the trimmer check, so repeated onStart calls do not stack trimmers. If
    // preparation returns no records, nothing opens and the container stays hidden.
    private fun openTrimmerWithPredefinedVideos() {
        if (getTrimmerFragment() == null) {
            val trackData = audioTrack
            val records = viewModel.preparePredefinedRecords(
                videos = predefinedVideos,
                entryPoint = entryPoint
            )

            if (records.isNotEmpty()) {
                showTrimmer(VideoRangeList(records), trackData)
                showFragmentContainer()
            }
        }
    }

    // Like the trimmer path, but it saves an editor session and marks the args as predefined, and
    // it is guarded by whether an editor already exists.
    private fun openEditorWithPredefinedVideos() {
        if (getEditorFragment() == null) {
            val records = viewModel.preparePredefinedRecords(
                videos = predefinedVideos,
                entryPoint = entryPoint
            )
            if (records.isNotEmpty()) {
                viewModel.saveEditorSession(records)
                val videoRangeList = VideoRangeList(records)
                val hasPipVideo = videoRangeList.containsPipVideo()
                val args = EditorArgs(videoRanges = videoRangeList, hasPredefinedVideos = true, hasPipVideo = hasPipVideo)
                showEditor(args)
                showFragmentContainer()
            }
        }
    }

    // Hides the spinner before showing the container, so the two are never visible together from
    // this call.
    @VisibleForTesting
    internal fun showFragmentContainer() {
        showProgressBar(false)
        findViewById<FragmentContainerView>(R.id.videoCreationFragmentContainer).isVisible = true
    }

    private fun showProgressBar(visible: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).isVisible = visible
    }

    // The camera is closed first. If every denied permission still allows a rationale, the dialog
    // asks again; if at least one does not, for example one marked never ask again, the dialog
    // points to the app settings. Dismissing either dialog finishes the activity.
    private fun onRequiredPermissionsDenied(permission: Array<String>) {
        if (getCameraFragment() != null) {
            supportFragmentManager.popFragmentByTag("CameraFragment")
        }
        val hasRationale = permission.all { shouldShowRequestPermissionRationale(it) }
        if (hasRationale) {
            supportFragmentManager.showInfoAlertDialog(
                messageId = getAlertMessageOnDeniedPermissions(),
                positiveButtonText = getString(R.string.permission_dialog_allow),
                block1 = { requestRequiredPermissions() },
                block2 = { finish() }
            )
        } else {
            supportFragmentManager.showInfoAlertDialog(
                messageId = getAlertMessageOnDeniedPermissions(),
                positiveButtonText = getString(R.string.permission_dialog_settings),
                block1 = { startApplicationSettings() },
                block2 = { finish() }
            )
        }
    }

    // This when has no else branch, so it must cover every EntryPoint value; a new value will not
    // compile until a message is added here.
    private fun getAlertMessageOnDeniedPermissions(): String = when (entryPoint) {
        EntryPoint.CAMERA -> getString(R.string.permission_camera_description_message)
        EntryPoint.PIP -> getString(R.string.permission_camera_description_message)
        EntryPoint.TRIMMER -> getString(R.string.permission_trimmer_description_message)
        EntryPoint.GALLERY -> getString(R.string.permission_gallery_description_message)
        EntryPoint.DRAFTS -> getString(R.string.permission_drafts_description_message)
        EntryPoint.EDITOR -> getString(R.string.permission_editor_description_message)
    }

    // Back is ignored while an import, export or draft export is showing. When the last back stack
    // entry is popped, the activity finishes, so an empty container is never left on screen.
    override fun onBackPressed() {
        when (viewState) {
            is ViewState.Normal -> {
                super.onBackPressed()
                if (supportFragmentManager.backStackEntryCount == 0) {
                    finish()
                }
            }
            else -> return
        }
    }

    private fun requestGalleryPermissions() {
        requestGalleryPermissions.launch(permissionsForStorage)
    }

    private fun requestCameraPermissions() {
        requestCameraPermissions.launch(permissionsForCamera)
    }

    private fun requestRequiredPermissions() {
        requestRequiredPermissions.launch(getRequiredPermissions())
    }

    // Each event's content is read through getContentIfNotHandled, and a null result is skipped,
    // so each event is meant to lead to one screen or restore.
    private fun observeData() {
        viewModel.openEditorEventData.observe(this) { event ->
            event?.getContentIfNotHandled()?.let {
                showEditor(it)
            }
        }

        viewModel.exportResultData.observe(this, videoExportProcessObserver)

        viewModel.sessionManager.lastSessionData.observe(this) { event ->
            event?.getContentIfNotHandled()?.let { data: RestoreSessionArgs ->
                onRestoreSession(data.session, data.forceRestore, data.entryPoint)
            }
        }
    }

    // In drafts mode the whole back stack is cleared and the drafts UI is requested first, so that
    // the editor ends up on top of the drafts screen.
    @VisibleForTesting
    fun showEditor(args: EditorArgs) {
        val fragment = EditorFragment.newInstance(args)
        if (viewModel.isDraftsMode()) {
            supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
            addDraftsToBackStackIfNeeded()
        }
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = "EditorFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    // For example, a background export on API 33 asks for POST_NOTIFICATIONS, and publishing on
    // API 28 asks for WRITE_EXTERNAL_STORAGE. With an empty list the export starts without a
    // request.
    private fun prepareExport() {
        val permissionList = mutableListOf<String>()
        if (viewModel.provideExportInBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList += Manifest.permission.POST_NOTIFICATIONS
        }
        if (viewModel.shouldPublishVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionList += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        if (permissionList.isNotEmpty()) {
            requestExportPermissions.launch(permissionList.toTypedArray())
        } else {
            startExport()
        }
    }

    // For a background export the handler is called right after the export starts, without a
    // result, and progress still reaches videoExportProcessObserver.
    private fun startExport() {
        viewModel.exportData(additionalExportData)

        if (viewModel.provideExportInBackground) {
            exportResultHandler.doAction(this)
        }
    }

    // allowStateLoss lets this run from observers and gallery results that may arrive after the
    // state is saved; in that case the back stack change can be lost if the activity is recreated.
    private fun showTrimmer(
        videoRanges: VideoRangeList,
        trackData: TrackData?,
        aspectSettings: AspectSettings? = null
    ) {
        val fragment = VideoTrimmerFragment.newInstance(videoRanges, trackData, false, aspectSettings)
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = "VideoTrimmerFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true,
            allowStateLoss = true
        )
    }

    private fun showExtendedCoverImage() {
        val fragment = ExtendedCoverImageFragment.newInstance()
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = "ExtendedCoverImageFragm",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    // Added on top rather than replacing, so the editor stays attached below it while the
    // interaction editor is open.
    private fun showInteractionOnVideo(effect: ObjectEffect.InteractionEffect? = null) {
        val fragment = InteractionOnVideoFragment.newInstance(effect?.uuid)
        supportFragmentManager.addFragment(
            fragment = fragment,
            tag = "InteractionOnVideoFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    // Text opens an editor preloaded with the given effect, if any; stickers open a dialog. Any
    // other effect type is ignored.
    override fun handleAddObjectEffect(type: KClass<out ObjectEffect>, effect: ObjectEffect?) {
        when (type) {
            ObjectEffect.TextEffect::class -> showTextOnVideo(effect as? ObjectEffect.TextEffect)
            ObjectEffect.StickerEffect::class -> showAddStickers()
            else -> return
        }
    }

    override fun handleOpenObjectEffectEditor(fragment: Fragment, tag: String) {
        supportFragmentManager.replaceFragment(
            fragment = fragment,
            tag = tag,
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    // previousEffect is set on the new instance before the transaction, so it is there when the
    // fragment starts. A null effect means a new text.
    private fun showTextOnVideo(effect: ObjectEffect.TextEffect?) {
        val fragment = TextOnVideoFragment.newInstance()
        fragment.previousEffect = effect
        supportFragmentManager.addFragment(
            fragment = fragment,
            tag = "TextOnVideoFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    private fun showAddStickers() {
        EditorStickersDialog.newInstance().show(supportFragmentManager, "EditorStickersDialog")
    }

    // Added over the camera, which stays attached underneath.
    private fun showTextOnMask() {
        val fragment = TextOnMaskFragment.newInstance()

        supportFragmentManager.addFragment(
            fragment = fragment,
            tag = "TextOnMaskFragment",
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    // Routed through LiveData rather than calling showEditor directly, so the editor opens only
    // while the activity is at least started.
    private fun handleRecordedVideo(args: EditorArgs) {
        viewModel.openEditorEventData.value = Event(args)
    }

    private fun showSdkNotSupportedDialog() {
        supportFragmentManager.showInfoAlertDialog(
            messageId = getString(R.string.not_supported_dialog_description),
            positiveButtonText = getString(R.string.not_supported_dialog_close),
            block1 = { finish() },
            block2 = { finish() }
        )
    }

    private fun onVideoEditorOpened() {
        AppAnalytics.report(FlowAnalyticsEvent.VideoEditorOpened(entryPoint))
    }

    // An empty session clears state and opens the camera. Otherwise the needed permissions are the
    // union across fragments: a session of camera and editor needs camera and storage permissions,
    // minus any already granted.
    private fun onRestoreSession(session: Stack<SdkBaseFragment>, forceRestore: Boolean, entryPoint: EntryPoint) {
        // Empty session - open camera flow
        if (session.empty()) {
            viewModel.clearCurrentSession(audioTrack)
            openCamera()
            return
        }

        val missingPermissions = session
            .map { sdkFragment ->
                when (sdkFragment) {
                    is CameraFragment -> permissionsForCamera.toList()
                    else -> permissionsForStorage.toList()
                }
            }
            .flatten()
            .toSet()
            .filter {
                ContextCompat.checkSelfPermission(this@VideoCreationActivity, it) != PackageManager.PERMISSION_GRANTED
            }

        // Stored in a field so the permission callback can run it later.
        restoreSessionAction = VideoCreationActivityRestoreSessionAction(session, entryPoint, this)
        // When permissions are missing, the positive button first launches the request and the
        // stored action runs on full approval. Otherwise the button runs the action directly.
        val restoreSessionBlock = {
            requestPermissionsToRestoreSession.launch(missingPermissions.toTypedArray())
        }.takeIf { missingPermissions.isNotEmpty() } ?: restoreSessionAction

        // A forced restore skips both the dialog and the permission request.
        if (forceRestore) {
            restoreSessionAction.invoke()
        } else {
            showConfirmationDialogInternal(
                alertType = DraftAlertType.RESTORE,
                canceledOnTouchOutside = false,
                positiveBlock = restoreSessionBlock,
                negativeBlock = VideoCreationActivityDiscardRestoreAction(this),
                doOnBack = { finish() }
            )
        }
    }

    // Wraps the provider so callers give only the alert type and the blocks. Every default block
    // does nothing.
    private fun showConfirmationDialogInternal(
        alertType: AlertType,
        canceledOnTouchOutside: Boolean = false,
        positiveBlock: () -> Unit = {},
        negativeBlock: () -> Unit = {},
        doOnBack: () -> Unit = {}
    ) {
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(this),
            fragmentManager = supportFragmentManager,
            alertType = alertType,
            canceledOnTouchOutside = canceledOnTouchOutside,
            positiveBlock = positiveBlock,
            negativeBlock = negativeBlock,
            doOnBack = doOnBack
        )
    }

    // Starts a fresh session and opens the camera. It is internal so helpers outside this class
    // can call it, and it is reached from the discard button and from a refused restore request.
    internal fun discardRestoreAction() {
        viewModel.discardLastSessionAndCreateNew()
        openCamera()
    }

    // A failure with a cause shows a snackbar, choosing the no-space message for
    // NoSpaceLeftException. Without a cause, an import that was not cancelled offers a retry, and
    // a cancelled one stays silent. Partly imported data is then cleared according to the mode.
    private fun handleVideoCreationFailed(
        failure: VideoCreationViewModel.VideoImportProcess.Failure,
        mode: OpenGalleryMode
    ) {
        if (failure.cause != null) {
            val messageId = when (failure.cause) {
                is NoSpaceLeftException -> R.string.err_no_space_left
                else -> R.string.err_video_creation
            }

            findViewById<FrameLayout>(R.id.videoCreationParentView).showSnackbar(
                resId = messageId
            )
        } else if (!failure.isCancelled) {
            showImportFailedConfirmationDialog(mode)
        }

        when (mode) {
            OpenGalleryMode.NORMAL -> viewModel.clearMovies()
            OpenGalleryMode.ADD_TO_TRIMMER -> getTrimmerFragment()?.clearLastCreatedSlideshows()
            else -> Unit
        }
    }

    // Runs only without a predefined draft. Only a UI request leads to an action; a returned draft
    // is ignored here.
    internal fun addDraftsToBackStackIfNeeded() {
        if (predefinedDraft == null) {
            val featureProvider = viewModel.draftsContentProvider
            val draftsResponse = featureProvider.requestContent(this, bundleOf())
            when(draftsResponse) {
                is ContentFeatureProvider.Result.RequestUi -> {
                    featureProvider.handleResult(WeakReference(this), draftsResponse.intent) {}
                }
                else -> return
            }
        }
    }

    // Returns the first fragment of type T in the fragment manager's list, or null when none
    // matches.
    private inline fun <reified T> findFragmentByType(): T? = supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    // handle view blur and progress of video import/export using the loading dialog provider

    internal fun showImportLoadingScreen() {
        // Cancelling also removes the import observer, so results that arrive later do not change
        // the view state or open screens.
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisibleOrGoneWithAlpha(isVisible = true)
        viewModel.loadingDialogProvider.show(
            fragmentManager = supportFragmentManager,
            type = LoadingType.IMPORT,
            onCancelButtonClicked = {
                viewModel.cancelVideoImportProcess(cancelPressed = true)
                viewModel.videoImportProcess.removeObserver(videoImportProcessObserver)
            }
        )
    }

    // Cancel stops the export with CANCEL, which is not INTERRUPT, so no restart dialog appears.
    internal fun showExportLoadingScreen() {
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisibleOrGoneWithAlpha(isVisible = true)
        viewModel.loadingDialogProvider.show(
            fragmentManager = supportFragmentManager,
            type = LoadingType.EXPORT,
            onCancelButtonClicked = { viewModel.stopExport(ExportStopReason.CANCEL) }
        )
    }

    // Shown without a cancel callback, so a draft export cannot be stopped from this sheet.
    internal fun showExportDraftLoadingScreen() {
        findViewById<BlurView>(R.id.videoCreationBlurView).setVisibleOrGoneWithAlpha(isVisible = true)
        viewModel.loadingDialogProvider.show(
            fragmentManager = supportFragmentManager,
            type = LoadingType.EXPORT_DRAFT
        )
    }

    // The retry imports viewModel.videoImportSources again with the same mode, which reattaches
    // the shared observer.
    private fun showImportFailedConfirmationDialog(mode: OpenGalleryMode) {
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(this),
            fragmentManager = this.supportFragmentManager,
            alertType = EditorAlertType.IMPORT_FAILED,
            positiveBlock = { importGalleryResources(uris = viewModel.videoImportSources, mode) }
        )
    }

    // The positive button calls startExport directly, without asking for permissions again.
    private fun showExportInterruptedConfirmationDialog() {
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(this),
            fragmentManager = this.supportFragmentManager,
            alertType = EditorAlertType.EXPORT_INTERRUPTED,
            positiveBlock = { startExport() }
        )
    }

    private fun onGalleryPermissionsGranted() = Unit

    // Drafts need storage only when drafts exist. This when is exhaustive without else, so a new
    // EntryPoint must be added here too.
    private fun getRequiredPermissions(): Array<String> = when (entryPoint) {
        EntryPoint.CAMERA -> permissionsForCamera
        EntryPoint.PIP -> permissionsForCamera
        EntryPoint.TRIMMER -> permissionsForStorage
        EntryPoint.DRAFTS -> if (viewModel.hasDrafts) permissionsForStorage else emptyArray()
        EntryPoint.GALLERY -> permissionsForStorage
        EntryPoint.EDITOR -> permissionsForStorage
    }

    private fun shouldGoToTrimmer(listOfVideoRecords: List<VideoRecordRange>): Boolean =
                navigationToTrimHandler.process(this, viewModel.getListOfMedias(listOfVideoRecords))

    // An empty result does nothing. NORMAL opens the trimmer only when the navigation handler
    // agrees, ADD_TO_TRIMMER appends to the open trimmer, and AUTOCUT opens its own screen.
    private fun handleVideoRangeList(videoRangeList: VideoRangeList, mode: OpenGalleryMode) {
        if (videoRangeList.data.isEmpty()) return

        when(mode) {
            OpenGalleryMode.NORMAL -> {
                if (shouldGoToTrimmer(videoRangeList.data)) {
                    showTrimmer(videoRanges = videoRangeList, trackData = viewModel.recentMusicTrack)
                }
            }
            OpenGalleryMode.ADD_TO_TRIMMER -> {
                getTrimmerFragment()?.addFromGallery(videoRangeList.data)
            }
            OpenGalleryMode.AUTOCUT -> {
                supportFragmentManager.replaceFragment(
                    fragment = AutoCutFragment.newInstance(videoRangeList),
                    tag = "AutoCutFragment",
                    containerViewId = R.id.videoCreationFragmentContainer,
                    addToBackStack = true
                )
            }
            else -> Unit
        }
    }

    // Normal is the only state that allows back presses. The progress values are carried only by
    // the import and export states.
    sealed class ViewState {
        object Normal : ViewState()
        data class ImportVideo(val progress: Int = 0) : ViewState()
        data class ExportVideo(val progress: Int = 0) : ViewState()
        object ExportDraft : ViewState()
    }

    companion object {
        const val TAG = "VideoCreationActivity"

        private const val EXTRA_BUNDLE = "EXTRA_BUNDLE"
        private const val EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT"
        const val EXTRA_ADDITIONAL_EXPORT_DATA = "EXTRA_ADDITIONAL_EXPORT_DATA"
        private const val EXTRA_PREDEFINED_VIDEOS = "EXTRA_PREDEFINED_VIDEOS"
        private const val EXTRA_PREDEFINED_DRAFT = "EXTRA_PREDEFINED_DRAFT"

        /**
         * The entry point is PIP only when a config is given and its video is not Uri.EMPTY;
         * otherwise it is CAMERA, even when a config is present.
         */
        @JvmStatic
        fun startFromCamera(
            context: Context,
            pictureInPictureConfig: PipConfig? = null,
            additionalExportData: Parcelable? = null,
            audioTrackData: TrackData? = null,
            extras: Bundle? = null
        ): Intent {
            return buildIntentInternal(
                context = context,
                additionalExportData = additionalExportData,
                audioTrackData = audioTrackData,
                predefinedVideos = emptyArray(),
                pictureInPictureConfig = pictureInPictureConfig,
                entryPoint = when {
                    pictureInPictureConfig != null && pictureInPictureConfig.video != Uri.EMPTY -> EntryPoint.PIP
                    else -> EntryPoint.CAMERA
                },
                predefinedDraft = null,
                bundle = extras
            )
        }

        /**
         * Starts straight in the trimmer with the given uris. An empty array makes the trimmer
         * handler do nothing after permissions are granted.
         */
        @JvmStatic
        fun startFromTrimmer(
            context: Context,
            predefinedVideos: Array<Uri>,
            additionalExportData: Parcelable? = null,
            audioTrackData: TrackData? = null,
            extras: Bundle? = null
        ): Intent = buildIntentInternal(
            context = context,
            additionalExportData = additionalExportData,
            audioTrackData = audioTrackData,
            predefinedVideos = predefinedVideos,
            pictureInPictureConfig = null,
            entryPoint = EntryPoint.TRIMMER,
            predefinedDraft = null,
            bundle = extras
        )

        /**
         * Like the trimmer builder, but the videos open directly in the editor as predefined ones.
         */
        @JvmStatic
        fun startFromEditor(
            context: Context,
            predefinedVideos: Array<Uri>,
            additionalExportData: Parcelable? = null,
            audioTrackData: TrackData? = null,
            extras: Bundle? = null
        ): Intent = buildIntentInternal(
            context = context,
            additionalExportData = additionalExportData,
            audioTrackData = audioTrackData,
            predefinedVideos = predefinedVideos,
            pictureInPictureConfig = null,
            entryPoint = EntryPoint.EDITOR,
            predefinedDraft = null,
            bundle = extras
        )

        /**
         * Without a draft, the drafts UI is requested after permissions are granted. With one,
         * that draft is set once and the editor follows.
         */
        @JvmStatic
        fun startFromDrafts(
            context: Context,
            /** must be provided only if needed draft is already set */
            predefinedDraft: Draft? = null,
            extras: Bundle? = null
        ): Intent = buildIntentInternal(
            context = context,
            additionalExportData = null,
            audioTrackData = null,
            predefinedVideos = emptyArray(),
            pictureInPictureConfig = null,
            entryPoint = EntryPoint.DRAFTS,
            predefinedDraft = predefinedDraft,
            bundle = extras
        )

        /**
         * Internal method to eliminate duplicate code block for building an Intent
         *
         * @param context passed context
         * @param audioTrackData TrackData to set up a music track
         * @param predefinedVideos array of video locations that we are going to import
         * @param pictureInPictureConfig config for Picture in Picture (PIP) feature
         * @param entryPoint starting point
         **/
        private fun buildIntentInternal(
            context: Context,
            additionalExportData: Parcelable?,
            audioTrackData: TrackData?,
            predefinedVideos: Array<Uri>,
            pictureInPictureConfig: PipConfig?,
            entryPoint: EntryPoint,
            predefinedDraft: Draft?,
            bundle: Bundle?
        ): Intent {
            // Every extra is always written, even when null. A null bundle becomes an empty one,
            // and the entry point is stored as a Serializable that the entryPoint property casts
            // back.
            return Intent(context, VideoCreationActivity::class.java).apply {
                putExtra(EXTRA_ADDITIONAL_EXPORT_DATA, additionalExportData)
                putExtra("EXTRA_AUDIO_TRACK_DATA", audioTrackData)
                putExtra(EXTRA_PREDEFINED_VIDEOS, predefinedVideos)
                putExtra("EXTRA_PICTURE_IN_PICTURE_CONFIG", pictureInPictureConfig)
                putExtra(EXTRA_ENTRY_POINT, entryPoint)
                putExtra(EXTRA_PREDEFINED_DRAFT, predefinedDraft)
                putExtra(EXTRA_BUNDLE, bundle ?: Bundle())
            }
        }
    }
}
