/*
 * Packs a draft's session into a zip archive and restores a zip archive into a newly added draft.
 * Both directions make the target draft current in the draft manager, run a serializer or
 * deserializer, then restore the previously current draft in a finally block. The serializer is
 * given a callback that writes one named entry into an open ZipOutputStream. The deserializer is
 * given a callback that reads one named entry from a ZipFile. Every failure is returned as a
 * Result rather than thrown.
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
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

/**
 * Most constructor dependencies are held only to be forwarded to SessionSerializer or
 * SessionDeserializer.
 */
class ZipSessionExportManager(
    private val context: Context,
    private val draftManager: DraftManager,
    private val cameraSessionHelper: CameraSessionHelper,
    private val editorSessionHelper: EditorSessionHelper,
    private val sessionProviders: List<@JvmSuppressWildcards SessionProvider<*>>,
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
        // With no destination, the archive goes to the cache directory, named after the draft's
        // creation timestamp; a timestamp of 123 gives cacheDir/123.zip.
        val zip = dest ?: File(context.cacheDir, "${draft.creationTimestampMs}.zip")
        // Any file already at that path is replaced by a new empty one before writing.
        if (zip.exists()) zip.delete()
        zip.createNewFile()

        // The exported draft is made current for the duration of the export, then the previous one is restored
        val prevDraft = draftManager.current.value
        with(draftManager) { setCurrentDraft(draft) }

        // Catching Throwable means even Errors come back as Result.failure instead of propagating.
        return try {
            writeSessionToZip(zip)
            Result.success(zip)
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            // This runs on success and on failure, so the previous draft is current again after
            // export returns.
            with(draftManager) { setCurrentDraft(prevDraft) }
        }
    }

    override fun import(file: File): Result<Draft> {
        // This blocks the calling thread until the suspend read finishes.
        return runBlocking {
            val draft = with(draftManager) {
                addNewDraft()
            }

            val prevDraft = with(draftManager) {
                current.value
            }

            // The new draft must be current before reading, and the deserializer runs against it.
            with(draftManager) { setCurrentDraft(draft) }

            try {
                readSessionFromZip(file)
                Result.success(draft)
            } catch (e: Throwable) {
                Result.failure(e)
            } finally {
                with(draftManager) {
                    setCurrentDraft(prevDraft)
                }
            }
        }
    }

    private fun writeSessionToZip(zip: File) {
        // The use block closes the stream after serialize returns, and that close completes the
        // archive.
        ZipOutputStream(zip.outputStream()).use { os ->
            // Writes a single entry into the archive
            fun writeToZip(entryName: String, writer: (OutputStream) -> Unit) {
                // Each entry is opened, written by the caller, then closed. A writer must not
                // close the shared stream, because later entries still need it.
                os.putNextEntry(ZipEntry(entryName))
                writer(os)
                os.closeEntry()
            }

            val serializer = SessionSerializer(
                context,
                cameraSessionHelper,
                editorSessionHelper,
                sessionProviders,
                editorEffects,
                mediaSizeResolver,
                mediaResolutionProvider,
                aspectRatioProvider,
                ::writeToZip
            )
            serializer.serialize()
        }
    }

    private suspend fun readSessionFromZip(zip: File) {
        ZipFile(zip).use { zipFile ->
            // Reads a single entry from the archive, if present
            fun readFromZip(entryName: String, reader: (InputStream) -> Unit) {
                // A missing entry is skipped silently, and its reader is never called.
                val entry = zipFile.getEntry(entryName) ?: return
                // The entry's stream is closed once the reader returns.
                zipFile.getInputStream(entry).use(reader)
            }

            // If draftManager does not implement StorageProviderFactory, the cast throws, and
            // import turns that into Result.failure.
            val serializer = SessionDeserializer(
                context,
                editorSessionHelper,
                (draftManager as StorageProviderFactory).getStorageProvider(),
                editorEffects,
                mediaSizeResolver,
                mediaResolutionProvider,
                aspectRatioProvider,
                colorProvider,
                arEffectsRepository,
                trackValidator,
                videoValidator,
                ::readFromZip
            )
            // All reading happens during this call, while the ZipFile is still open.
            serializer.deserialize()
        }
    }
}
