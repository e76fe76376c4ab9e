/*
 * Downloads the effects catalogue and individual effect archives through EffectsApi, and turns
 * every outcome into an EffectsLoadingResult instead of throwing. getEffectsList fetches the list
 * from the URL held in arEffectsCloudUrl and maps each entry to ArEffect. getEffectData first
 * checks free space in the effects storage directory, then passes the response body to
 * writeEffectToMemory. That method streams the body into a temporary zip, unpacks it and returns
 * the unpacked folder path. All work runs on ioDispatcher, which defaults to Dispatchers.IO.
 */
package com.fenriro.sdk.arcloud.data.source.remote

import android.os.StatFs
import android.util.Log

import com.fenriro.sdk.arcloud.data.source.EffectsServerException
import com.fenriro.sdk.arcloud.data.source.MaskNotFoundException
import com.fenriro.sdk.arcloud.data.source.NotEnoughDiskSpaceException
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.arcloud.data.source.model.mapToArEffect
import com.fenriro.sdk.arcloud.ext.nameWithoutExtension
import com.fenriro.sdk.arcloud.ext.unpackZip
import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager

import java.io.File
import java.io.IOException
import java.io.InputStream

import kotlin.Lazy

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.HttpException

private const val REMOTE_DATA_SOURCE_TAG = "EffectsRemoteDataSource"

/**
 * Effects data source.
 *
 * Loads the effects list and effect archives from the effects API.
 */
class EffectsRemoteDataSource(
    private val effectsApi: EffectsApi,
    private val arEffectsCloudUrl: Lazy<String>,
    private val arEffectsResourceManager: ArEffectsResourceManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Load available effects from effects API
     */
    suspend fun getEffectsList(): EffectsLoadingResult<List<ArEffect>> {
        // The lazy URL is read only here, on the IO dispatcher; a failure in the request or in
        // mapping any single entry turns the whole call into Error.
        return withContext(ioDispatcher) {
            return@withContext try {
                EffectsLoadingResult.Success(
                    effectsApi.getEffects(arEffectsCloudUrl.value)
                        .effects.map { effect ->
                            effect.mapToArEffect()
                        }
                )
            } catch (exception: Exception) {
                Log.w(REMOTE_DATA_SOURCE_TAG, exception)
                EffectsLoadingResult.Error(exception)
            }
        }
    }

    /**
     * Download zip file with effect data and unpack effect contents
     */
    suspend fun getEffectData(
        url: String
    ): EffectsLoadingResult<String> {
        return withContext(ioDispatcher) {
            return@withContext try {
                val responseBody = effectsApi.getEffectData(url)
                // Free space is measured on the filesystem holding storageEffectsDir, the same
                // directory the zip is written to.
                val storageEffectsAvailableSpace =
                        StatFs(arEffectsResourceManager.storageEffectsDir.path).availableBytes
                // The body length must not exceed a third of the free bytes; a 10 MB archive with
                // 25 MB free throws. An unknown length of -1 gives -3, which passes the check.
                if ((responseBody.contentLength() * EFFECTS_LENGTH_MULTIPLIER) > storageEffectsAvailableSpace) {
                    throw NotEnoughDiskSpaceException()
                }

                // The archive name is taken from the URL, so two URLs ending in the same file name
                // write to the same zip path.
                writeEffectToMemory(
                    responseBody = responseBody,
                    name = url.nameWithoutExtension
                )
            } catch (exception: HttpException) {
                // For example, 404 becomes MaskNotFoundException and 503 becomes
                // EffectsServerException, while 416 or 302 are returned unchanged.
                Log.w(REMOTE_DATA_SOURCE_TAG, exception)
                // Client errors mean the mask is missing, server errors are reported as such
                val error = when (exception.code()) {
                    in 400 until 416 -> MaskNotFoundException(exception.code())
                    in 500 until 506 -> EffectsServerException(exception.code())
                    else -> exception
                }
                EffectsLoadingResult.Error(error)
            } catch (exception: Exception) {
                Log.w(REMOTE_DATA_SOURCE_TAG, exception)
                EffectsLoadingResult.Error(exception)
            }
        }
    }

    /**
     * Create zip file from [responseBody], save it to the effects storage and unpack it
     */
    private suspend fun writeEffectToMemory(
        responseBody: ResponseBody,
        name: String
    ): EffectsLoadingResult<String> {
        return withContext(ioDispatcher) {
            // The zip sits directly inside the effects storage directory, named after the URL with
            // ".zip" appended.
            val file = File("${arEffectsResourceManager.storageEffectsDir}/$name$ZIP_EXTENSION")
            return@withContext try {
                saveToFile(responseBody.byteStream(), file)
                val unpackedZipFolderPath = file.unpackZip().toString()

                EffectsLoadingResult.Success(unpackedZipFolderPath)
            } catch (e: Exception) {
                Log.w(REMOTE_DATA_SOURCE_TAG, e)
                EffectsLoadingResult.Error(e)
            } finally {
                // The zip is deleted on success and on failure, so only the unpacked folder stays
                // on disk.
                file.delete()
            }
        }
    }

    /**
     * Create png file from [responseBody] and save it to the previews storage
     */
    private suspend fun writePreviewToMemory(
        responseBody: ResponseBody,
        name: String
    ): File? {
        return withContext(ioDispatcher) {
            // Only IOException is turned into null; any other exception reaches the caller.
            try {
                val file = File("${arEffectsResourceManager.storagePreviewsDir}/$name$PNG_EXTENSION")
                saveToFile(responseBody.byteStream(), file)
                return@withContext file
            } catch (e: IOException) {
                Log.w(REMOTE_DATA_SOURCE_TAG, e)
                return@withContext null
            }
        }
    }

    private suspend fun saveToFile(inputStream: InputStream, targetFile: File) {
        withContext(ioDispatcher) {
            // Both streams are closed even if copying fails, which also closes the response body's
            // stream.
            inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    companion object {
        /**
         * Used only by the disk-space check in getEffectData.
         */
        private const val EFFECTS_LENGTH_MULTIPLIER = 3
        private const val PNG_EXTENSION = ".png"
        private const val ZIP_EXTENSION = ".zip"
    }
}
