/*
 * Runs the gallery screens under Robolectric against an in-memory SQLite table served under the
 * "media" content authority. GalleryTestHost grants a licence, registers TestMediaStore, grants
 * the storage permissions and starts Koin with the gallery module plus test bindings: every
 * validator returns VALID_FILE, image loads go to RecordingImageLoader, and blur does nothing. A
 * test inserts rows with video or image, then calls open, which builds HostActivity, asks the
 * "mediaDataProvider" for its UI request and hands the intent over with the host fragment. grid
 * and waitUntil then pump the main looper until the background loads show. stop must run after
 * each host, because startKoin sets up one global context.
 */
package com.fenriro.sdk.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.domain.AndroidVibrationManager
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.ProvideMediaContentContract
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.core.ui.widget.blur.IBlur
import com.fenriro.sdk.gallery.di.GalleryKoinModule
import com.fenriro.sdk.gallery.ui.GalleryAdapter
import com.fenriro.sdk.gallery.ui.GalleryFragment
import com.fenriro.sdk.gallery.ui.GalleryPagerFragment
import com.fenriro.sdk.test.LicenseTestHelper
import java.lang.ref.WeakReference
import java.time.Duration
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The test's MediaStore: one "files" table behind the media authority. */
class TestMediaStore : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database, so the table lives only as long as
     * this provider instance. Its column names match the FileColumns keys that GalleryTestHost.add
     * writes.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, bucket_display_name TEXT, date_added INTEGER, media_type INTEGER, mime_type TEXT, duration INTEGER, title TEXT, height INTEGER, width INTEGER, _data TEXT)")
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The new row id is appended to the request uri, for example the files uri plus "/3".
     * GalleryTestHost.add reads that id back with ContentUris.parseId. A failed insert returns -1,
     * which gives a uri ending in "/-1".
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("files", null, values).toString())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        when (uri.pathSegments.getOrNull(1)) {
            "video" -> "${FileColumns.MEDIA_TYPE} = ${FileColumns.MEDIA_TYPE_VIDEO}"
            "images" -> "${FileColumns.MEDIA_TYPE} = ${FileColumns.MEDIA_TYPE_IMAGE}"
            else -> null
        }.let { typeClause ->
            val idClause = uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" }
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // escape the AND. When all three parts are absent, where becomes empty and is passed
            // as null, so every row is returned.
            val where = listOfNotNull(typeClause, idClause, selection?.takeIf { it.isNotEmpty() }?.let { "($it)" }).joinToString(" AND ")
            db.query("files", projection, where.ifEmpty { null }, args, null, null, sort)
        }

    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** The host: the flow's fragment container, a host fragment, and the gallery's result handler. */
class HostActivity : AppCompatActivity(), OnGalleryResultHandler {
    /**
     * Holds one entry per handleGalleryResult call: the mode plus the media ids parsed from the
     * uris. Tests compare these against the ids returned by GalleryTestHost.add.
     */
    val results = mutableListOf<Pair<OpenGalleryMode, List<Long>>>()
    val hostFragment = Fragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that AppCompat finds it when it sets up the
        // window.
        setTheme(R.style.Theme_Gallery)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.videoCreationFragmentContainer })
        // commitNow attaches hostFragment synchronously, so it is already added when open wraps it
        // in a WeakReference for handleResult.
        supportFragmentManager.beginTransaction().add(hostFragment, "host").commitNow()
    }

    override fun handleGalleryResult(mode: OpenGalleryMode, uris: List<Uri>) {
        // parseId reads the last path segment as a long and throws NumberFormatException if that
        // segment is not numeric.
        results += mode to uris.map { ContentUris.parseId(it) }
    }
}

/** Records what the screens load; a load succeeds at once. */
class RecordingImageLoader : ImageLoader {
    /**
     * Keeps every requested uri in call order. PreviewFragmentTest reads the last entry to see
     * what the preview loaded.
     */
    val loaded = mutableListOf<Uri>()

    override fun loadImage(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, cornerRadiusPx: Int, skipCache: Boolean, centerCrop: Boolean) {
        loaded += uri
    }

    override fun loadThumbnail(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, onResourceReady: (android.graphics.drawable.Drawable) -> Unit, onFailed: () -> Unit) {
        loaded += uri
        // The callback fires synchronously with an empty drawable, so a thumbnail counts as ready
        // without any decoding.
        onResourceReady(ColorDrawable())
    }

    override fun loadSticker(view: ImageView, uri: Uri, isHiRes: Boolean, width: Int, height: Int) = Unit
    override fun loadGif(view: ImageView, uri: Uri, onResourceReady: (android.graphics.drawable.Drawable) -> Unit) = Unit
    override fun getImageBitmap(uri: Uri, skipCache: Boolean): Bitmap = error("not used")
}

/** Starts the gallery as the flow does: Koin with the gallery module, media in the MediaStore. */
internal class GalleryTestHost(licenseJson: String = LicenseTestHelper.FULL_LICENSE_JSON) {
    val context = RuntimeEnvironment.getApplication()
    val imageLoader = RecordingImageLoader()
    /**
     * Accepts every uri, so each grid item ends up with a validation result, which grid waits for.
     */
    private val valid = object : MediaDataGalleryValidator {
        override fun getValidationResult(uri: Uri) = MediaValidationResultType.VALID_FILE
    }

    init {
        LicenseTestHelper.grant(licenseJson)
        // "media" is the MediaStore authority, so resolver calls made with MediaStore uris reach
        // the in-memory table.
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // Granting the storage permissions up front lets the gallery's permission checks pass
        // without a prompt.
        shadowOf(context).grantPermissions(*permissionsForStorage)
        startKoin {
            androidContext(context)
            modules(GalleryKoinModule().module, module {
                // A 1000 ms minimum source length. The default 5000 ms from video passes it.
                single(named("minVideoSourceDuration")) { 1000L }
                single { MediaDataGalleryValidationWrapper(context, valid, valid) }
                single(named("imageDataValidator")) { valid as MediaDataGalleryValidator }
                single(named("videoDataValidator")) { valid as MediaDataGalleryValidator }
                // SimpleMediaDataProvider is resolved through the EditorMediaContentLoader
                // binding, so both names give the same instance.
                single<SimpleMediaDataProvider> { get<EditorMediaContentLoader>() }
                single<VibrationManager> { AndroidVibrationManager(context) }
                single(named("galleryDurationFormatter")) { DurationFormatter() }
                single<ImageLoader> { imageLoader }
                // A factory gives each request a fresh NoBlur. It keeps no state, so sharing one
                // would behave the same way.
                factory<IBlur> { NoBlur }
            })
        }
    }

    fun stop() {
        // Koin is stopped before the licence is reset, so the next test can call startKoin again.
        stopKoin()
        LicenseTestHelper.reset()
    }

    /** Adds a medium to the MediaStore and gives its id. */
    fun add(type: Int, album: String, added: Long, mime: String, duration: Long = 0L): Long =
        ContentUris.parseId(context.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            // The returned uri ends in the row's _id (see TestMediaStore.insert), and parseId
            // takes it. The !! fails the call if the resolver returns null.
            put(FileColumns.MEDIA_TYPE, type)
            // The name is derived from the added time, so media added at 10 is called "m10".
            put(FileColumns.DISPLAY_NAME, "m$added")
            put(FileColumns.BUCKET_DISPLAY_NAME, album)
            put(FileColumns.DATE_ADDED, added)
            put(FileColumns.MIME_TYPE, mime)
            put(FileColumns.DURATION, duration)
            put(FileColumns.WIDTH, 720)
            put(FileColumns.HEIGHT, 1280)
        })!!)

    /**
     * The 5000 ms default is above the 1000 ms minimum, so a video is only filtered out when a
     * shorter duration is passed.
     */
    fun video(album: String, added: Long, duration: Long = 5000L) = add(FileColumns.MEDIA_TYPE_VIDEO, album, added, "video/mp4", duration)

    fun image(album: String, added: Long) = add(FileColumns.MEDIA_TYPE_IMAGE, album, added, "image/jpeg")

    /** Asks the "mediaDataProvider" for media as the flow does, and shows what it opens. */
    @Suppress("UNCHECKED_CAST")
    fun open(mode: OpenGalleryMode, types: List<MediaType>, max: Int, min: Int = 1): HostActivity {
        // setup drives the activity through create, start and resume before the provider is used.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val provider = GlobalContext.get().get<ContentFeatureProvider<List<Uri>, Fragment>>(named("mediaDataProvider")) { parametersOf(true) }
        val request = provider.requestContent(activity, ProvideMediaContentContract.createBundle(mode, types, max, min))
        // The cast throws ClassCastException if requestContent returns anything other than
        // RequestUi. Results come back through HostActivity.handleGalleryResult, which is what the
        // tests read, and the trailing lambda is left empty.
        provider.handleResult(WeakReference(activity.hostFragment), (request as ContentFeatureProvider.Result.RequestUi).intent) {}
        // The pager is found by its TAG. Waiting for its view means the gallery screen has been
        // created.
        waitUntil { pager(activity)?.view != null }
        return activity
    }

    fun pager(activity: HostActivity) =
        activity.supportFragmentManager.findFragmentByTag(GalleryPagerFragment.TAG) as GalleryPagerFragment?

    /** The grid of the page shown now, once it lists validated media. */
    fun grid(activity: HostActivity): RecyclerView {
        // The variable is captured by the lambda so that the last grid found is the one returned.
        var grid: RecyclerView? = null
        waitUntil {
            // Only the resumed GalleryFragment is the page on screen. The wait ends when its
            // adapter lists at least one item, every item is validated, and no animation is
            // running. An empty gallery therefore always ends in the 20 s timeout.
            grid = pager(activity)!!.childFragmentManager.fragments.filterIsInstance<GalleryFragment>()
                .firstOrNull { it.isResumed }?.view?.findViewById(R.id.galleryRecyclerView)
            (grid?.adapter as GalleryAdapter?)?.currentList?.let { list -> list.isNotEmpty() && list.all { it.validationResult != null } } == true &&
                grid?.isAnimating == false
        }
        // The wait can only succeed after a grid was found, so this !! holds whenever waitUntil
        // returns.
        return grid!!
    }

    /**
     * Ids come back in adapter order, which is the order the grid shows.
     */
    fun ids(grid: RecyclerView) = (grid.adapter as GalleryAdapter).currentList.map { ContentUris.parseId(it.sourceUri) }

    fun waitUntil(condition: () -> Boolean) {
        // The loads run on background threads: wait up to 20 s of real time for them.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // idleFor advances the paused main looper clock by 20 ms and runs every task due by
            // then, delayed posts included. The condition is first checked after one idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // The short real sleep gives the background loaders time to post their results.
            Thread.sleep(10)
        }
        // Raised once 20 s of wall time pass without the condition holding.
        throw AssertionError("condition not met")
    }

    /**
     * Every blur step is a no-op, so the bitmaps it receives are left untouched.
     */
    private object NoBlur : IBlur {
        override fun prepare(buffer: Bitmap, radius: Float) = Unit
        override fun blur(input: Bitmap, output: Bitmap) = Unit
        override fun release() = Unit
    }
}
