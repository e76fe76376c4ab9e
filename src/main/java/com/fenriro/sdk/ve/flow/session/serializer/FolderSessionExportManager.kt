/*
 * Exports a draft into a folder of files and imports such a folder back as a new draft. Both
 * directions first make the target draft current in the DraftManager. They then run a
 * SessionSerializer or SessionDeserializer whose file access is a callback bound to the folder. A
 * finally block restores the previously current draft, so the swap never outlives the call. Errors
 * from the serializing step come back as a failed Result rather than being thrown.
 */
package com.fenriro.sdk.ve.flow.session.serializer

import android.content.Context
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.SessionExportManager
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.session.SessionProvider
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class FolderSessionExportManager(
    private val context: Context,
    private val draftManager: DraftManager,
    private val cameraSessionHelper: CameraSessionHelper,
    private val editorSessionHelper: EditorSessionHelper,
    private val sessionProviders: List<SessionProvider<*>>,
    private val editorEffects: EditorEffects,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val arEffectsRepository: ArEffectsRepository,
    private val trackValidator: TrackDataValidator,
    private val videoValidator: MediaDataGalleryValidator,
    private val colorProvider: TextOnVideoColorProvider
) : SessionExportManager {

    override fun export(draft: Draft, dest: File?): Result<File> {
        // With no dest, the folder is named after the draft's creation time under the cache dir,
        // e.g. timestamp 12345 gives cacheDir/12345. An existing folder at that path is wiped
        // first, so no files from an earlier export remain.
        val destDir = dest ?: File(context.cacheDir, draft.creationTimestampMs.toString())
        if(destDir.exists()) destDir.deleteRecursively()
        destDir.mkdirs()

        // Captured before the swap so the finally block can put it back, because the serializer
        // works on whichever draft is current.
        val currentDraft = draftManager.current.value

        draftManager.setCurrentDraft(draft, overwriteCover = false)

        // Catching Throwable turns any serializer error into Result.failure, while the folder
        // setup above runs outside this try.
        return try {
            writeSessionToDir(destDir)
            Result.success(destDir)
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            draftManager.setCurrentDraft(currentDraft)
        }
    }

    override fun import(file: File): Result<Draft> {
        // addNewDraft is suspending, so runBlocking blocks the caller's thread until the draft is
        // created and the folder has been read.
        return runBlocking {
            val draft = draftManager.addNewDraft()

            val currentDraft = draftManager.current.value
            draftManager.setCurrentDraft(draft, overwriteCover = false)

            try {
                // readSessionFromDir returns Unit, so map puts the new draft in as the success
                // value, and any exception thrown while reading becomes a failed Result.
                runCatching { readSessionFromDir(file) }.map { draft }
            } finally {
                // Restore the draft that was current before the import
                draftManager.setCurrentDraft(currentDraft)
            }
        }
    }

    private fun writeSessionToDir(dir: File) {
        // Each named file is opened fresh in dir and closed by use after the writer runs, so the
        // serializer alone decides which file names appear.
        val writeToDir: (String, (OutputStream) -> Unit) -> Unit = { fileName, writer ->
            File(dir, fileName).outputStream().use(writer)
        }
        val sessionSerializer =
            SessionSerializer(
                context,
                cameraSessionHelper,
                editorSessionHelper,
                sessionProviders,
                editorEffects,
                mediaSizeResolver,
                mediaResolutionProvider,
                aspectRatioProvider,
                writeToDir,
            )
        sessionSerializer.serialize()
    }

    private suspend fun readSessionFromDir(dir: File) {
        val readFromDir: (String, (InputStream) -> Unit) -> Unit = { fileName, reader ->
            File(dir, fileName).takeIf { it.exists() }?.inputStream()?.use(reader)
        }
        val sessionDeserializer =
            SessionDeserializer(
                context = context,
                editorSessionHelper = editorSessionHelper,
                storageProvider = (draftManager as StorageProviderFactory).getStorageProvider(),
                editorEffects = editorEffects,
                mediaSizeResolver = mediaSizeResolver,
                mediaResolutionProvider = mediaResolutionProvider,
                aspectRatioProvider = aspectRatioProvider,
                colorProvider = colorProvider,
                arEffectsRepository = arEffectsRepository,
                trackValidator = trackValidator,
                videoValidator = videoValidator,
                readFile = readFromDir,
            )

        sessionDeserializer.deserialize()
    }
}
