/*
 * Keeps the list of video drafts and which one is current, publishes both as StateFlows, and saves
 * them to a JSON file in the sessions directory. Each draft owns a directory under that directory,
 * named by its creation time in milliseconds. Every change to the list or to the current draft
 * rewrites the whole file through serialize. Per-draft session data is read from the camera and
 * editor helpers by briefly pointing _current at another draft and then restoring it. When the
 * user switches away from a draft, it is either deleted if it has no records, or its cover and
 * duration are recorded.
 */
package com.fenriro.sdk.ve.flow.session

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.core.data.VideoStorageProvider
import com.fenriro.sdk.core.ext.getFilePath
import com.fenriro.sdk.token.storage.ext.isSameDay
import com.fenriro.sdk.core.ext.replaceWith
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.ext.tryToWriteBytes
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.ve.processing.FFmpegException
import com.fenriro.sdk.ve.processing.GifMaker
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class DraftManagerImpl(
    rootStorageDir: File,
    private val uriHelper: UriHelper,
    private val cameraSessionHelper: Lazy<CameraSessionHelper>,
    private val editorSessionHelper: Lazy<EditorSessionHelper>,
    private val gifMaker: GifMaker,
    private val context: Context,
    private val captionsPreference: CaptionsPreference,
) : DraftManager {

    companion object {
        const val TAG = "DraftManager"
        private const val PREVIEW_FILE = "draft_preview.gif"
        private const val SESSIONS_DIR = "sessions"
        private const val SESSIONS_FILE = "sessions.json"
    }

    /**
     * Created eagerly at construction, so later draft directories and sessions.json always have an
     * existing parent.
     */
    private val sessionsDir: File = File(rootStorageDir, SESSIONS_DIR).apply { mkdirs() }
    private val sessionsParamsFile: File = File(sessionsDir, SESSIONS_FILE).apply {
        if (!exists()) {
            createNewFile()
        }
    }
    /**
     * Runs GIF cover generation off the caller's thread, and nothing here waits for it.
     */
    private val scope = CoroutineScope(CoroutineDispatcherProvider.IO)

    private val _allDrafts: MutableStateFlow<List<Draft>> = MutableStateFlow(emptyList())
    override val allDrafts: StateFlow<List<Draft>>
        get() = _allDrafts.asStateFlow()

    private val _current: MutableStateFlow<Draft>
    override val current: StateFlow<Draft>
        get() = _current.asStateFlow()

    /**
     * Caches a single provider, keyed by the root directory it was built for, so repeated calls
     * for the same draft reuse it.
     */
    private var cachedStorageProvider: Pair<File, MediaSessionStorageProvider>? = null

    init {
        // A newly created, empty sessions.json fails to parse and falls back to an empty JSON
        // object, so it counts as a first launch.
        val serializable = deserialize()

        val isFirstLaunch: Boolean = serializable.available.isEmpty()
        val (initialCurrentDraft, initialAvailableDrafts) = if (isFirstLaunch) {
            // This runs before _current is assigned, which is only safe because the draft list is
            // still empty, so getDraftsNotCurrent never reads _current.
            val draft = createNewDraft(null)
            draft to listOf(draft)
        } else {
            serializable.available[serializable.currentIndex] to serializable.available
        }
        _allDrafts.value = initialAvailableDrafts
        _current = MutableStateFlow(initialCurrentDraft)

        if (isFirstLaunch) {
            serialize()
        }
    }

    override fun setCurrentDraft(
        draft: Draft,
        overwriteCover: Boolean,
        cleanPreviousIfEmpty: Boolean
    ) {
        // Switching to the draft that is already current, or to one not in the list, changes
        // nothing and writes nothing.
        if (_current.value.sameAs(draft)) {
            return
        }
        val isDraftInList = _allDrafts.value.any { it.sameAs(draft) }
        if (!isDraftInList) {
            return
        }
        val previousCurrentDraft = _current.value
        val previousDraftSession = getDraftSession(previousCurrentDraft)
        // An empty previous draft is deleted; otherwise its cover and duration are taken from its
        // last session before it stops being current.
        if (cleanPreviousIfEmpty && isDraftEmpty(previousDraftSession)) {
            delete(previousCurrentDraft)
        } else {
            val preview = getDraftCover(previousDraftSession, overwriteCover)
            update(
                previousCurrentDraft.copy(
                    preview = preview,
                    durationMs = getDraftDuration(previousDraftSession)
                )
            )
        }

        // This looks the target up again after delete or update replaced the list, so _current
        // holds the stored instance.
        val newCurrentDraft: Draft = _allDrafts.value.firstOrNull {
            it.sameAs(draft)
        } ?: return

        _current.value = newCurrentDraft
        serialize()
    }

    override fun addNewDraft(): Draft {
        val draft = createNewDraft(null)
        // Unlike the other mutators, this does not call serialize, so the new draft is only
        // written out on the next change.
        _allDrafts.value = _allDrafts.value + draft
        return draft
    }

    override fun copy(draft: Draft, overwriteCover: Boolean): Draft {
        val copy = createNewDraft(draft)
        draft.dir.copyRecursively(copy.dir)

        _allDrafts.value = _allDrafts.value + copy
        serialize()
        val sourceDraft = _current.value

        // The current draft is switched to the copy and back only to read the copy's editor
        // session file, and each switch may update the draft being left.
        setCurrentDraft(copy)
        val copySession = editorSessionHelper.value.sessionParamsFile
        setCurrentDraft(sourceDraft)

        var text = copySession.readText()
        // Both paths are escaped the way org.json writes strings, so the source directory is found
        // and replaced inside the serialized session text.
        text = text.replace(draft.dir.absolutePath.asJsonString(), copy.dir.absolutePath.asJsonString())
        copySession.writeText(text)

        // The stored copy is returned rather than the local one, because the switches above may
        // have replaced it with a version carrying a preview and duration.
        return _allDrafts.value.first { it.sameAs(copy) }
    }

    override fun delete(draft: Draft) {
        val previousCurrent = current.value

        val drafts = _allDrafts.value.toMutableList()
        drafts.removeAll { it.sameAs(draft) }

        // At least one draft always remains, so _current and drafts.first() always have a value.
        if (drafts.isEmpty()) {
            drafts.add(createNewDraft(null))
        }
        drafts.replaceWith(updateDraftsIndexes(drafts))

        // The current draft stays current if it survived; otherwise the first draft becomes
        // current.
        _current.value = drafts.firstOrNull { it.sameAs(previousCurrent) } ?: drafts.first()
        _allDrafts.value = drafts
        serialize()

        // The directory is removed only after the new state is published and saved.
        draft.dir.deleteRecursively()
    }

    override fun update(draft: Draft) {
        val drafts = _allDrafts.value.map {
            if (it.sameAs(draft)) {
                draft
            } else {
                it
            }
        }

        val current = _current.value
        // _current is re-resolved so that it points at the replacement instance when the updated
        // draft is the current one.
        _current.value = drafts.firstOrNull { it.sameAs(current) } ?: drafts.first()

        _allDrafts.value = drafts
        serialize()
    }

    override fun resetPreviousDraft() {
        if (FenriroLicenseManager.license.supportsClosedCaptions) {
            captionsPreference.clearCaptionsLanguage()
        }

        val previousCurrent: Draft = current.value
        val newDraft = createNewDraft(null)

        val drafts = _allDrafts.value.toMutableList()
        drafts.removeAll { it.sameAs(previousCurrent) }
        drafts.add(newDraft)
        // The current draft is replaced by a fresh one, and the indexes are recomputed over the
        // remaining drafts.
        drafts.replaceWith(updateDraftsIndexes(drafts))

        _current.value = newDraft
        _allDrafts.value = drafts
        serialize()

        previousCurrent.dir.deleteRecursively()
    }

    override fun getStorageProvider(rootDir: File?): MediaSessionStorageProvider {
        val (cachedFile, storageProvider) = cachedStorageProvider ?: (null to null)
        // A null rootDir means the current draft's directory.
        val sessionRootDir = rootDir ?: current.value.dir

        if (cachedFile?.absolutePath == sessionRootDir.absolutePath && storageProvider != null) {
            return storageProvider
        } else {
            return VideoStorageProvider(uriHelper, sessionRootDir).also {
                cachedStorageProvider = sessionRootDir to it
            }
        }
    }

    private fun createNewDraft(parent: Draft?): Draft {
        val creationTime = System.currentTimeMillis()

        // The current draft is left out of the count, so it does not raise the new draft's per-day
        // number.
        val notCurrentDrafts = getDraftsNotCurrent(_allDrafts.value)

        val index = provideDraftIndex(notCurrentDrafts, creationTime)

        return Draft(
            index = index,
            creationTimestampMs = creationTime,
            preview = Draft.Preview.EMPTY,
            dir = File(sessionsDir, creationTime.toString()),
            durationMs = 0L,
            parent = parent
        )
    }

    private fun updateDraftsIndexes(drafts: List<Draft>): List<Draft> {
        // Each draft is numbered by counting, on its creation day, the parentless drafts among the
        // first position entries of the passed list.
        return drafts
            .sortedBy { it.creationTimestampMs }
            .mapIndexed { position, draft ->
                draft.copy(
                    index = provideDraftIndex(
                        drafts
                            .take(position)
                            .filter { it.parent == null },
                        draft.creationTimestampMs
                    )
                )
            }
    }

    /**
     * The camera helper is read while _current temporarily points at the given draft, and _current
     * is then restored.
     */
    private fun getDraftSession(draft: Draft): Stack<Session> {
        val prevCurrent = _current.value
        _current.value = draft
        val session = cameraSessionHelper.value.lastSession
        _current.value = prevCurrent
        return session
    }

    private fun isDraftEmpty(draftSession: Stack<Session>): Boolean {
        // A draft with no sessions, or whose top session has no video records, counts as empty.
        return if (!draftSession.empty()) {
            draftSession.peek().videoRecords.isEmpty()
        } else {
            true
        }
    }

    private fun getDraftCover(draftSession: Stack<Session>, overwritePreviewIfNotEmpty: Boolean): Draft.Preview {
        val info = getVideoDetails(draftSession).firstOrNull()
        val sourceUri = info?.sourceUri ?: Uri.EMPTY
        val sourceRotation = info?.rotation ?: Rotation.ROTATION_0

        val previewFile = getPreviewFile()
        val path = sourceUri.getFilePath(context)
        // When the source resolves to a file path, a GIF is generated asynchronously and the
        // preview points at the GIF file straight away, even though the GIF may not exist yet.
        val result = path?.let {
            scope.launch {
                makeInteractiveCover(path, previewFile, overwritePreviewIfNotEmpty)
            }
        }

        return if (result != null) {
            Draft.Preview(uri = Uri.fromFile(previewFile), sourceRotation)
        } else {
            // When there is no file path, the first record's own URI is the preview, or Uri.EMPTY
            // when there are no records.
            Draft.Preview(uri = sourceUri, sourceRotation)
        }
    }

    private fun getDraftDuration(draftSession: Stack<Session>): Long {
        val details = getVideoDetails(draftSession)

        // When every record is a VideoRecordRange, calculateDuration is used; otherwise durations
        // are summed, for example 1500 and 2500 give 4000 ms. An empty list takes the first
        // branch.
        return if (details.all { it is VideoRecordRange }) {
            details.filterIsInstance<VideoRecordRange>().calculateDuration()
        } else {
            details.fold(0L) { total, next -> total + next.durationMs }
        }
    }

    private fun getVideoDetails(draftSession: Stack<Session>): List<VideoDetails> {
        return if (!draftSession.isEmpty()) {
            draftSession.peek().videoRecords
        } else {
            emptyList()
        }
    }

    /**
     * Produces a 360-wide GIF. An FFmpegException is logged and turned into false, while other
     * exceptions propagate into the launched coroutine.
     */
    private fun makeInteractiveCover(sourcePath: String, destFile: File, overwritePreviewIfNotEmpty: Boolean): Boolean {
        val params = GifMaker.Params(
            destFile = destFile,
            width = 360
        )
        return try {
            gifMaker.make(sourcePath, params, overwritePreviewIfNotEmpty)
        } catch (exception: FFmpegException) {
            Log.e(TAG, "Error compressed Native Libs. Look documentation", exception)
            false
        }
    }

    /**
     * Every draft's cover is written to this single file name inside the editor's movies storage.
     */
    private fun getPreviewFile(): File {
        return File(
            /* parent = */ editorSessionHelper.value.moviesStorage,
            /* child = */ PREVIEW_FILE
        )
    }

    /**
     * Returns one plus the number of given drafts created on the same day. For example, two
     * earlier drafts today give 3.
     */
    private fun provideDraftIndex(drafts: List<Draft>, creationTimestamp: Long): Int {
        val customDraftName = Date(creationTimestamp)

        val sessionRank = drafts
            .count { draft ->
                val previousDraftName = Date(draft.creationTimestampMs)
                previousDraftName.isSameDay(customDraftName)
            }

        return sessionRank + 1
    }

    private fun getDraftsNotCurrent(drafts: List<Draft>): List<Draft> {
        return drafts.filter { draft -> draft.sameAs(_current.value).not() }
    }


    private fun serialize() {
        try {
            val current = _current.value
            // The value is -1 if the current draft is not in the list.
            val currentIndex: Int = _allDrafts.value.indexOfFirst { it.sameAs(current) }
            val json = SerializableDrafts.toJson(SerializableDrafts(currentIndex, _allDrafts.value))

            RandomAccessFile(sessionsParamsFile, "rw").use {
                // The file is truncated first, because the new JSON may be shorter than the old
                // content.
                it.setLength(0)
                it.tryToWriteBytes(json.toString().toByteArray(StandardCharsets.UTF_8))
            }
        } catch (e: IOException) {
            // On failure, the in-memory state stays as it is and only the file is stale.
            Log.e(TAG, "Can not serialize session", e)
        }
    }

    private fun deserialize(): SerializableDrafts {
        val json = try {
            JSONObject(sessionsParamsFile.readText())
        } catch (e: JSONException) {
            Log.w(TAG, e) // file has incorrect json probably, just omit
            JSONObject()
        }

        return SerializableDrafts.fromJson(json)
    }

    /**
     * Only the surrounding quotes are stripped, leaving the escaped body for substring matching.
     */
    private fun String.asJsonString() = JSONObject.quote(this).removeSurrounding("\"")

}
