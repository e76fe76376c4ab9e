/*
 * Downloads a remote track into the draft's audio directory and reports the outcome as a Result
 * holding the local file Uri. The local name is the given fileName plus the extension taken from
 * the remote Uri. The request and the file write both run on the IO dispatcher after a short
 * delay. On any failure the partly written file is deleted, and the exception becomes a failure.
 * HTTP errors go through the exception parser, network unavailability becomes ConnectionError and
 * anything else becomes Unknown.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.net.Uri
import android.util.Log
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ApiException
import com.fenriro.sdk.audiobrowser.mubert.MubertApiService
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.exception.VideoEditorNetworkUnavailableException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class MubertDownloadManager(
    private val mubertApiService: MubertApiService,
    private val draftManager: DraftManager,
    private val exceptionParser: ApiExceptionParser
) : SdkDownloadManager {

    companion object {
        private const val LOG_TAG = "MubertDownloadManager"

        private const val DOWNLOADING_DELAY = 500L
    }

    override suspend fun download(remoteUri: Uri, fileName: String): Result<Uri> {
        // Takes the text after the last dot of the final path segment, so a segment track.mp3
        // gives mp3; with no dot the whole segment is kept.
        val extension = remoteUri.lastPathSegment?.substringAfterLast('.')
        val trackFile = File(draftManager.getStorageProvider().audioDir, "$fileName.${extension}")

        return withContext(Dispatchers.IO) {
            try {
                // short pause before requesting the track file
                delay(DOWNLOADING_DELAY)
                val inputStream = mubertApiService.getMubertApi()
                    .downloadFile(remoteUri.toString()).byteStream()
                // An existing file with the same name is not removed first; saveToFile opens it
                // for writing and replaces its contents.
                if(!trackFile.exists()) trackFile.createNewFile()
                inputStream.saveToFile(trackFile.absolutePath)

                Result.Data(Uri.fromFile(trackFile))
            } catch (e: HttpException) {
                Log.e(LOG_TAG, "Error while downloading music track: ${e.message}")

                // Deletes whatever was written before the failure, so a partial track is not left
                // in the audio directory.
                trackFile.delete()
                Result.Failure(
                    exceptionParser.parse(
                        ApiException(
                            e.code(),
                            e.message()
                        )
                    )
                )
            } catch (e: VideoEditorNetworkUnavailableException) {
                Log.e(LOG_TAG, "Error while downloading music track: ${e.message}")

                trackFile.delete()
                // Caught before the generic Exception branch, so a missing network is reported as
                // ConnectionError instead of Unknown.
                Result.Failure(TrackLoadingException.ConnectionError())
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error while downloading music track: ${e.message}")

                trackFile.delete()
                Result.Failure(TrackLoadingException.Unknown())
            }
        }
    }
}
