/*
 * Drives VideoCreationActivity through Robolectric from each entry: camera, trimmer, editor and
 * drafts. It checks which fragment ends on top and how screens hand clips to each other. It also
 * covers export, drafts, saved sessions, cloud effects, permissions and licence states. Each test
 * starts with a granted licence, Koin loaded with the host's modules, and camera and storage
 * permissions, then clears ExoPlayer's decoder cache, stops Koin and resets the licence. The
 * helpers launch the activity and drain the looper, find the top fragment by its back-stack entry
 * name, and make ffmpeg clips with a registered 2000 ms duration.
 */
package com.fenriro.sdk.ve.flow

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.ui.loading.EditorLoadingBottomSheet
import java.time.Duration
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorFragment
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorFragment
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager
import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.cameraui.ui.CameraViewModel
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.ui.ext.permissionsForCamera
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportStopReason
import com.fenriro.sdk.export.data.ExportedPreview
import com.fenriro.sdk.export.data.FakeExportDataProvider
import com.fenriro.sdk.export.data.exportedVideo
import com.fenriro.sdk.export.data.idleUntil
import com.fenriro.sdk.export.data.previewFile
import com.fenriro.sdk.export.data.taskParams
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.gallery.TestMediaStore
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.test.hostModules
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.ext.VideoEditorUtils
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.ui.drafts.DraftsFragment
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import com.fenriro.sdk.veui.ui.text.TextOnMaskFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel
import com.fenriro.sdk.x_license_utils.LicenseStatus
import com.fenriro.stubs.arcloud.ArCloudServer
import java.io.File
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import java.lang.ref.WeakReference
import org.koin.core.qualifier.named
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.ve.domain.EntryPoint
import org.robolectric.shadows.util.DataSource

/** The flow's entries, behind the licence check, with Koin started as the example host starts it. */
@RunWith(RobolectricTestRunner::class)
class VideoCreationActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use reads the application of the current Robolectric environment.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        LicenseTestHelper.grant()
        // Called only for its effect of setting the application's native library directory.
        TestMedia.context()
        startKoin {
            androidContext(app)
            modules(hostModules())
        }
        // Granting the permissions up front lets camera entries open the camera directly. The
        // permission test denies them again.
        shadowOf(app).grantPermissions(*permissionsForCamera, *permissionsForStorage)
    }

    @After
    fun stop() {
        // ExoPlayer keeps the decoders it found for the process: the screens' lookups must not outlive the test
        MediaCodecUtil.clearDecoderInfoCache()
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun cameraEntryShowsTheCamera() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()

        assertTrue(top(activity) is CameraFragment)
    }

    @Test
    fun cameraCloseWithNothingRecordedClosesTheActivity() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        // The camera's buttons let one tap through per half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // With nothing recorded, close finishes the activity. idleUntil keeps draining the looper
        // until that happens.
        activity.findViewById<View>(com.fenriro.sdk.cameraui.R.id.cameraOverlayCloseView).performClick()
        idleUntil { activity.isFinishing }

        assertTrue(activity.isFinishing)
    }

    @Test
    fun textOnMaskDoneReturnsToTheCamera() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        // Opens text-on-mask through the activity's camera callback, then drains the looper so the
        // fragment transaction runs.
        activity.onCameraOpenTextOnMask()
        idle()
        assertTrue(top(activity) is TextOnMaskFragment)

        activity.findViewById<View>(com.fenriro.sdk.veui.R.id.editorTextDoneBtn).performClick()
        idle()

        assertTrue(top(activity) is CameraFragment)
    }

    @Test
    fun trimmerEntryShowsTheTrimmerWithTheVideos() {
        // Two clips are passed, each a separate ffmpeg file with its own registered duration.
        val activity = launch(VideoCreationActivity.startFromTrimmer(app, arrayOf(video(), video()))).get()

        assertTrue(top(activity) is VideoTrimmerFragment)
        // The fragment container itself must be visible, not just the fragment present.
        assertTrue(activity.findViewById<View>(R.id.videoCreationFragmentContainer).visibility == View.VISIBLE)
    }

    @Test
    fun editorEntryShowsTheEditorWithTheVideos() {
        val videos = arrayOf(video())
        val activity = launch(VideoCreationActivity.startFromEditor(app, videos)).get()

        assertTrue(top(activity) is EditorFragment)
    }

    @Test
    fun trimmerHandsItsClipsToTheEditorAndBackReturnsToTheTrimmer() {
        val activity = launch(VideoCreationActivity.startFromTrimmer(app, arrayOf(video()))).get()
        // createVideoRecordRange returns null for a clip it cannot read, and the !! turns that
        // into a failure here.
        val ranges = listOf(VideoEditorUtils.createVideoRecordRange(video(), app, pipApplied = false)!!)

        activity.onTrimmerOpenEditor(ranges, null)
        idle()
        val editor = top(activity)
        activity.onBackPressed()
        idle()

        // The hand-over put the editor on top. Back popped it, leaving the trimmer on top and the
        // activity open.
        assertTrue(editor is EditorFragment)
        assertTrue(top(activity) is VideoTrimmerFragment)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cameraHandsItsRecordsToTheEditor() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        val records = listOf(VideoEditorUtils.createVideoRecordRange(video(), app, pipApplied = false)!!)

        activity.onCameraOpenEditor(records, null)
        idle()

        assertTrue(top(activity) is EditorFragment)
    }

    @Test
    fun cameraMusicButtonTakesTheTrackFromTheSystemPicker() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        val song = tmp.newFile("song.mp3")
        // Its length, as the validator (by path) and the camera (by uri) read it
        listOf(DataSource.toDataSource(song.path), DataSource.toDataSource(app, Uri.fromFile(song))).forEach {
            // "10000" is the duration in milliseconds, as the metadata key expects.
            ShadowMediaMetadataRetriever.addMetadata(it, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        }
        // The camera's buttons let one tap through per half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<CameraOverlayView>(com.fenriro.sdk.cameraui.R.id.cameraOverlayView).musicIconView.performClick()

        // The music icon must start a picker for any audio content.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "audio/*", pick.intent.action to pick.intent.type)
        // The picker answers with the song's MediaStore address
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // Inserting a row with the file's path yields the content URI that the picker's result
        // carries.
        val picked = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, song.path) })
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The view model is read from the activity's ViewModel store.
        val camera = ViewModelProvider(activity)[CameraViewModel::class.java]
        idleUntil { camera.getMusicTrackData() != null }

        // The picked content URI ends up as a file URI for the track's local address.
        assertEquals(Uri.fromFile(song), camera.getMusicTrackData()?.localUri)
    }

    @Test
    fun galleryImportOpensTheTrimmer() {
        TestMedia.addAvcDecoder()
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()

        // A NORMAL gallery result imports the clip before showing the trimmer, and idleUntil waits
        // for that work.
        activity.handleGalleryResult(OpenGalleryMode.NORMAL, listOf(galleryVideo()))
        idleUntil { top(activity) is VideoTrimmerFragment }

        assertTrue(top(activity) is VideoTrimmerFragment)
    }

    @Test
    fun cloudEffectsReachTheCameraMasksAndDownloadWhenPicked() {
        // The cloud folder holds one effect, Bunny, with an empty config.json that the download
        // must bring back.
        val cloud = tmp.newFolder("cloud").also { File(it, "Bunny").mkdirs(); File(it, "Bunny/config.json").writeText("{}") }
        // use closes the server when the block ends, whether it passes or fails.
        ArCloudServer.start(cloud).use { server ->
            LicenseTestHelper.grant("""{"client_id": "test", "veSdk": "*", "features": [], "ar_cloud_url": "${server.effectsUrl()}"}""")
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Gives the active network a Wi-Fi transport.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
            // Registers free space for the effects directory, so a space check there finds room.
            ShadowStatFs.registerStats(GlobalContext.get().get<ArEffectsResourceManager>().storageEffectsDir, 100_000, 100_000, 100_000)
            val camera = ViewModelProvider(launch(VideoCreationActivity.startFromCamera(app)).get())[CameraViewModel::class.java]
            camera.prepareMaskEffects()
            // An observer keeps the LiveData active, so its value updates while the test polls it.
            camera.checkableMasksData.observeForever {}
            fun bunny() = camera.checkableMasksData.value.orEmpty().firstOrNull { it.arEffect.name == "Bunny" }

            idleUntil { bunny() != null }
            camera.downloadEffect(bunny()!!)
            // The download is finished once the effect has a resource directory, and that
            // directory must hold config.json.
            idleUntil { bunny()?.arEffect?.effectResource != null }

            assertTrue(File(bunny()!!.arEffect.effectResource, "config.json").exists())
        }
    }

    @Test
    fun editorOpensTheTimelineEditorsAndBackReturns() {
        val activity = launch(VideoCreationActivity.startFromEditor(app, arrayOf(video()))).get()
        val ranges = VideoRangeList(listOf(VideoEditorUtils.createVideoRecordRange(video(), app, pipApplied = false)!!))
        // Each opener goes through the activity's callback. The loop opens the screen, records it,
        // goes back and checks that the editor is on top again.
        val openers = listOf<() -> Unit>({ activity.onEditorOpenBlur(ranges, null) }, { activity.onEditorHandleMusic(ranges) })

        val opened = openers.map { open ->
            open()
            idle()
            top(activity).also {
                activity.onBackPressed()
                idle()
                assertTrue(top(activity) is EditorFragment)
            }
        }

        assertTrue(opened[0] is BlurEffectEditorFragment)
        assertTrue(opened[1] is MusicEditorFragment)
    }

    @Test
    fun draftsEntryWithAPredefinedDraftOpensIt() {
        // The returned draft is an older one, and a new draft is current. Opening the older one
        // shows the entry follows the given draft, not the current one.
        val draft = anEditorDraftBehindANewOne()

        val activity = launch(VideoCreationActivity.startFromDrafts(app, draft)).get()
        idleUntil { top(activity) is EditorFragment }

        assertTrue(top(activity) is EditorFragment)
        // No alert dialog may sit over the reopened editor.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) == null)
    }

    @Test
    fun draftsEntryWhoseProviderGivesADraftOpensIt() {
        val draft = anEditorDraftBehindANewOne()
        // Replaces the named drafts content provider with one that hands back the draft at once
        // and ignores results.
        loadKoinModules(module {
            factory<ContentFeatureProvider<Draft, FragmentActivity>>(named("draftsContentProvider")) {
                object : ContentFeatureProvider<Draft, FragmentActivity> {
                    override fun requestContent(context: Context, extras: Bundle?) = ContentFeatureProvider.Result.Content(draft)
                    override fun handleResult(hostComponent: WeakReference<FragmentActivity>, intent: Intent?, block: (Draft?) -> Unit) = Unit
                }
            }
        })

        val activity = launch(VideoCreationActivity.startFromDrafts(app)).get()
        idleUntil { top(activity) is EditorFragment }

        assertTrue(top(activity) is EditorFragment)
    }

    @Test
    fun afterAnEditorSaveAndACameraEntryTheDraftsListHoldsTheSavedDraftOnly() {
        // A fake export provider that succeeds with an empty preview URI and one exported video.
        loadKoinModules(module { single<ExportDataProvider> { FakeExportDataProvider(Result.success(ExportedPreview(Uri.EMPTY)), listOf(Result.success(exportedVideo(tmp.root)))) } })
        val editor = launch(VideoCreationActivity.startFromEditor(app, arrayOf(video())))
        val fragment = top(editor.get()) as EditorFragment
        // Registers free space for the movies storage, so a space check there finds room.
        ShadowStatFs.registerStats(GlobalContext.get().get<EditorSessionHelper>().moviesStorage, 1_000_000, 1_000_000, 1_000_000)

        // Next raises a confirmation dialog. The test waits for it, accepts it, and then waits for
        // the exported videos in the result intent.
        fragment.requireView().findViewById<View>(R.id.editorNextButton).performClick()
        idleUntil { fragment.childFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) != null }
        (fragment.childFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) as EditorAlertDialogFragment).doOnPositive()
        idleUntil { shadowOf(editor.get()).resultIntent?.hasExtra(ExportResultHandler.EXTRA_EXPORTED_VIDEOS) == true }
        // Each controller is taken through destroy, so the next launch starts after the last one
        // has finished.
        editor.pause().stop().destroy()
        launch(VideoCreationActivity.startFromCamera(app)).pause().stop().destroy()
        val list = launch(VideoCreationActivity.startFromDrafts(app)).get().findViewById<RecyclerView>(R.id.draftsRecyclerView)

        // Only the saved draft is listed; the camera entry in between adds none.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun theImportSheetShowsTheImportsFirstProgress() {
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        // The state is written through VideoCreationActivityViewStateObserver, which starts from
        // Normal and is tied to this activity.
        var state: VideoCreationActivity.ViewState by VideoCreationActivityViewStateObserver(VideoCreationActivity.ViewState.Normal, activity)

        state = VideoCreationActivity.ViewState.ImportVideo(50)
        // Two seconds of looper time let the loading sheet appear and take the progress value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val sheet = activity.supportFragmentManager.findFragmentByTag(EditorLoadingBottomSheet.TAG) as EditorLoadingBottomSheet
        // The first reported progress, 50, shows on the sheet's seek bar.
        assertEquals(50, sheet.requireView().findViewById<SeekBar>(R.id.loadingScreenProgressView).progress)
    }

    @Test
    fun aGalleryVideoAddedToTheTrimmerBeforeAnyPositionJoinsIt() {
        TestMedia.addAvcDecoder()
        val activity = launch(VideoCreationActivity.startFromTrimmer(app, arrayOf(video()))).get()

        // The trimmer's view model is scoped to the fragment on top.
        val trimmer = ViewModelProvider(top(activity) as VideoTrimmerFragment)[VideoTrimmerViewModel::class.java]

        // ADD_TO_TRIMMER adds the clip to the open trimmer rather than opening a new screen.
        activity.handleGalleryResult(OpenGalleryMode.ADD_TO_TRIMMER, listOf(video()))
        // the timeline's thumbs of both clips re-post the position, which no player has reported
        idleUntil { trimmer.timelineThumbParams.value?.peekContent()?.videoRangesThumbsMeta?.size == 2 }

        assertEquals(2, trimmer.timelineThumbParams.value?.peekContent()?.videoRangesThumbsMeta?.size)
        // No player has reported a position, so the position data stays null.
        assertEquals(null, trimmer.playerPositionData.value)
    }

    @Test
    fun backOnTheOnlyScreenClosesTheActivity() {
        val activity = launch(VideoCreationActivity.startFromTrimmer(app, arrayOf(video()))).get()

        // With only the trimmer open, back finishes the activity at once, without idling.
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraEntryWithoutPermissionsAsksForThem() {
        // Takes back the camera permissions that start granted.
        shadowOf(app).denyPermissions(*permissionsForCamera)

        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        val request = shadowOf(activity).lastRequestedPermission

        // The activity asks for exactly the camera permissions and adds no camera fragment while
        // they are missing.
        assertEquals(permissionsForCamera.toList(), request.requestedPermissions.toList())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("CameraFragment") == null)
    }

    @Test
    fun exportFromTheEditorReachesTheResultHandler() {
        val dir = tmp.newFolder()
        val video = exportedVideo(dir)
        loadKoinModules(module {
            single<ExportDataProvider> {
                // The preview points at a real file in dir.
                FakeExportDataProvider(Result.success(ExportedPreview(Uri.fromFile(previewFile(dir)))), listOf(Result.success(video)))
            }
        })
        val activity = launch(VideoCreationActivity.startFromEditor(app, arrayOf(video()))).get()
        // Export task params are set directly in the shared holder before the cover step.
        GlobalContext.get().get<ExportParamsHolder>().setExportTaskParams(taskParams())

        activity.onCoverNext(Uri.EMPTY)
        idleUntil { shadowOf(activity).resultIntent?.hasExtra(ExportResultHandler.EXTRA_EXPORTED_VIDEOS) == true }

        val exported = shadowOf(activity).resultIntent.getParcelableArrayListExtra<Uri>(ExportResultHandler.EXTRA_EXPORTED_VIDEOS)
        // The result carries the exported video's source URI, and the activity stays open after
        // the export.
        assertEquals(listOf(video.sourceUri), exported)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun interruptedExportAsksToExportAgain() {
        val activity = launch(VideoCreationActivity.startFromEditor(app, arrayOf(video()))).get()

        // Stopping the shared export manager with INTERRUPT must make the activity show its alert.
        GlobalContext.get().get<ExportFlowManager>().stopExport(ExportStopReason.INTERRUPT)
        idle()

        assertTrue(activity.supportFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) is EditorAlertDialogFragment)
    }

    @Test
    fun draftsEntryShowsTheDrafts() {
        val activity = launch(VideoCreationActivity.startFromDrafts(app)).get()

        assertTrue(top(activity) is DraftsFragment)
    }

    @Test
    fun withoutTheVideoEditorInTheLicenceTheActivityCloses() {
        // A veApi-only licence has no video editor, so the activity finishes and adds no
        // fragments.
        LicenseTestHelper.grant("""{"client_id": "test", "veApi": {}}""")

        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()

        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun revokedLicenceShowsTheRevokedScreenWhoseButtonCloses() {
        // Sets the session state to EXPIRED by reflection, the way LicenseTestHelper sets VALID.
        FenriroLicenseManager::class.java.getDeclaredField("sessionLicenseState")
            .apply { isAccessible = true }.set(null, LicenseStatus.EXPIRED)

        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        val revoked = activity.findViewById<View>(R.id.revokedLicenseParentView)

        assertEquals(View.VISIBLE, revoked.visibility)
        assertFalse(activity.isFinishing)
        // The revoked screen's button finishes the activity without any idling.
        activity.findViewById<View>(R.id.revokedLicenseButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedSessionAsksToRestoreAndRestoresTheEditor() {
        val dialog = restoreDialogOfASavedEditorSession()

        // Accepting restores the saved session into the editor.
        dialog.first.doOnPositive()
        idle()

        assertTrue(top(dialog.second) is EditorFragment)
    }

    @Test
    fun discardingTheSavedSessionOpensTheCamera() {
        val dialog = restoreDialogOfASavedEditorSession()

        // Declining drops the session and opens the camera instead.
        dialog.first.doOnNegative()
        idle()

        assertTrue(top(dialog.second) is CameraFragment)
    }

    @Test
    fun pipVideoWithoutThePipRightCloses() {
        // An empty veSdk object grants the editor but not PiP, so a start with a PipConfig
        // finishes the activity.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {}}""")

        val activity = launch(VideoCreationActivity.startFromCamera(app, PipConfig(video()))).get()

        assertTrue(activity.isFinishing)
    }

    /** An editor session saved by the editor entry; the camera entry then asks whether to restore it. */
    private fun restoreDialogOfASavedEditorSession(): Pair<EditorAlertDialogFragment, VideoCreationActivity> {
        // Launching and destroying an editor entry leaves its session saved for the next entry.
        launch(VideoCreationActivity.startFromEditor(app, arrayOf(video()))).pause().stop().destroy()
        val activity = launch(VideoCreationActivity.startFromCamera(app)).get()
        val dialog = activity.supportFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG)

        // While the restore dialog is up, no camera fragment has been added.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("CameraFragment") == null)
        return (dialog as EditorAlertDialogFragment) to activity
    }

    /** An editor entry's draft, its entry stored, with a new draft made current after it. */
    private fun anEditorDraftBehindANewOne(): Draft {
        launch(VideoCreationActivity.startFromEditor(app, arrayOf(video()))).pause().stop().destroy()
        val drafts = GlobalContext.get().get<DraftManager>()
        // The draft that is current after the editor entry is the one returned.
        val draft = drafts.current.value
        // The editor entry goes into the draft's session on IO; drafts are switched once it is there.
        val session = GlobalContext.get().get<EditorSessionHelper>().sessionParamsFile
        // idleUntil waits until the session file records EDITOR as its entry point.
        idleUntil { SessionJsonSerializer.deserializeEntryPoint(session) == EntryPoint.EDITOR.toString() }
        // The new draft becomes current, so the returned draft is no longer current.
        drafts.setCurrentDraft(drafts.addNewDraft())
        return draft
    }

    private fun launch(intent: Intent): ActivityController<VideoCreationActivity> =
        Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().also { idle() }

    private fun top(activity: VideoCreationActivity): Fragment? {
        val fm = activity.supportFragmentManager
        // The top fragment is found by using the last back-stack entry's name as a tag. An empty
        // back stack gives null.
        return fm.backStackEntryCount.takeIf { it > 0 }?.let { fm.findFragmentByTag(fm.getBackStackEntryAt(it - 1).name) }
    }

    /** A two-second clip made with ffmpeg, its duration known to Robolectric's metadata reader. */
    private fun video(): Uri {
        val file = TestMedia.video(tmp.newFolder())
        val uri = Uri.fromFile(file)
        // Robolectric's retriever reports only registered metadata, so the duration is added under
        // this URI's data source.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000"
        )
        return uri
    }

    /** The clip in the MediaStore, as the gallery hands it on: a content address whose file the MediaStore names. */
    private fun galleryVideo(): Uri {
        // Installs TestMediaStore as the "media" authority, the one that MediaStore URIs use.
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        val file = TestMedia.video(tmp.newFolder())
        val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            // The media type column marks the row as a video.
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        })!!
        // The duration is registered under the content URI itself, not the file path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        return uri
    }

    /**
     * Runs the tasks that are due now on the main looper; delayed tasks need idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
