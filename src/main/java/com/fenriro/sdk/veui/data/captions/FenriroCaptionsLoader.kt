/*
 * Uploads an audio file to the captions service and later requests its transcription, using the
 * Retrofit API, URLs and key held by CaptionsApiService. upload returns the x-transcribe-id
 * response header, which callers pass to transcribe as location. transcribe maps HTTP status codes
 * to LoadCaptionsResult variants and logs how long the request took. Both methods return early,
 * without a network call, when the API or its URL is not set. Failures become null from upload or
 * a Failure from transcribe.
 */
package com.fenriro.sdk.veui.data.captions

import android.os.SystemClock
import android.util.Log

import com.fenriro.sdk.veui.captions.CaptionsLanguage

import java.io.File

import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.HttpException

class FenriroCaptionsLoader(
    private val captionsService: CaptionsApiService
) : CaptionsLoader {

    private companion object {
        const val HEADER_LOCATION = "x-transcribe-id"
    }

    /**
     * This is read once, at construction, so an API that the service sets later is not seen here.
     */
    private val captionsApi: CaptionsApi? = captionsService.captionsApi

    override suspend fun upload(
        audioSource: File,
        language: CaptionsLanguage,
        key: String
    ): String? {
        if (captionsApi == null) {
            Log.w("CaptionsApi", "Cannot upload : API is not initialized")
            return null
        }
        val uploadUrlBase = captionsService.uploadUrl
        if (uploadUrlBase.isEmpty()) {
            Log.w("CaptionsApi", "Cannot upload: Upload API url is not set")
            return null
        }
        Log.d("CaptionsApi", "Upload to = $uploadUrlBase, source = $audioSource, key = $key")
        return try {
            // The file name becomes the last path segment; for example, a base ending in "/upload"
            // and a file "a.m4a" give ".../upload/a.m4a".
            val uploadUrl = "$uploadUrlBase/${audioSource.name}"
            val response = captionsApi.upload(
                url = uploadUrl,
                language = language.code,
                key = captionsService.apiKey,
                file = audioSource.asRequestBody()
            )
            if (response.isSuccessful) {
                // This is null when the header is absent, even on a successful response.
                return response.headers()[HEADER_LOCATION]
            } else {
                Log.d("CaptionsApi", "Uploading failed = ${response.code()}")
                null
            }
        } catch (ex: Throwable) {
            // A network or I/O error is logged and yields null, the same result as an unsuccessful
            // status.
            Log.w("CaptionsApi", "Cannot upload audio file", ex)
            null
        }
    }

    override suspend fun transcribe(location: String): LoadCaptionsResult {
        if (captionsApi == null) {
            Log.w("CaptionsApi", "Cannot transcribe : API is not initialized")
            return LoadCaptionsResult.Failure(IllegalStateException("Captions API is not initialized"))
        }

        val transcribeUrl = captionsService.transcribeUrl
        if (transcribeUrl.isEmpty()) {
            Log.w("CaptionsApi", "Cannot upload: Transcribe API url is not set")
            return LoadCaptionsResult.Failure(IllegalStateException("Transcribe API url is not set"))
        }

        // elapsedRealtime is monotonic, so wall-clock changes do not affect the measured time.
        val transcribeRequestStart = SystemClock.elapsedRealtime()
        val response = try {
            captionsApi.transcribe(
                url = transcribeUrl,
                key = captionsService.apiKey,
                location = location,
                projectId = "1"
            ).run {
                // 204 is checked before isSuccessful because a 204 counts as successful but
                // carries no body.
                if (code() == 204) {
                    LoadCaptionsResult.NoContent
                } else if (!isSuccessful) {
                    // An error answer goes to the HttpException catch below, which maps 404.
                    throw HttpException(this)
                } else {
                    // A successful response with a null body is reported as a Failure, not as
                    // Success.
                    body()?.let { LoadCaptionsResult.Success(it) } ?: LoadCaptionsResult.Failure(
                        IllegalStateException("Unknown state!")
                    )
                }
            }
        } catch (ex: HttpException) {
            when (ex.code()) {
                204 -> LoadCaptionsResult.NoContent
                // 404 becomes NotFound rather than Failure, so callers can tell a transcription
                // that is not available from an error.
                404 -> LoadCaptionsResult.NotFound
                else -> LoadCaptionsResult.Failure(ex)
            }
        } catch (ex: Exception) {
            LoadCaptionsResult.Failure(ex)
        }

        // The time is measured after the try, so failed requests are timed and logged too.
        val transcribeRequestEnd = SystemClock.elapsedRealtime()
        val timeToGeneration = transcribeRequestEnd - transcribeRequestStart
        Log.d("CaptionsApi", "Transcribe request time = $timeToGeneration ms")

        return response
    }
}
