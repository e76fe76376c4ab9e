/*
 * Holds the settings for the captions HTTP API and builds a Retrofit client for it. initialize
 * reads an API key and two URLs from a Bundle, and keeps each URL only when it parses and passes
 * isNetworkUrl. captionsApi builds Retrofit lazily through provideCaptionsRetrofit, which returns
 * null unless both URLs are set. Because lazy caches its first result, initialize must run before
 * captionsApi is first read, or null stays for good. The OkHttp client runs the given
 * network-availability interceptor, then a logging interceptor.
 */
package com.fenriro.sdk.veui.data.captions

import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.fenriro.sdk.core.data.ExternalApiServiceInitializer
import com.fenriro.sdk.core.ext.isNetworkUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

class CaptionsApiService(
        private val networkAvailabilityInterceptor: Interceptor
) : ExternalApiServiceInitializer {

    private var apiKeyValue: String? = null
    private var apiUploadUrl: String? = null
    private var apiTranscribeUrl: String? = null

    val captionsApi by lazy {
        captionsRetrofit?.create(CaptionsApi::class.java)
    }

    /**
     * Yields an empty string before initialize runs; after it, an absent key also reads as empty.
     */
    val apiKey: String
        get() = apiKeyValue ?: ""

    val uploadUrl: String
        get() = apiUploadUrl ?: ""

    val transcribeUrl: String
        get() = apiTranscribeUrl ?: ""

    private val captionsRetrofit by lazy {
        provideCaptionsRetrofit()
    }

    private val logInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        HttpLoggingInterceptor {
            Log.d(TAG, it)
        }.apply {
            // Body logging is chosen only when the CaptionsApi tag is loggable at DEBUG. This is
            // checked once, on first use; otherwise nothing is logged.
            level = if (Log.isLoggable(TAG, Log.DEBUG)) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
    }

    override fun initialize(extras: Bundle) {
        apiKeyValue = extras.getString(ARG_API_KEY, "")

        // A parse failure or a scheme that isNetworkUrl rejects leaves this URL null, which later
        // makes provideCaptionsRetrofit return null.
        apiUploadUrl = try {
            with(Uri.parse(extras.getString(ARG_CAPTIONS_UPLOAD_URL, ""))) {
                if (isNetworkUrl()) {
                    toString()
                } else {
                    Log.w(TAG, "Cannot find Caption Upload API Url: invalid scheme")
                    null
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Cannot find Caption Upload API Url: parsing")
            null
        }

        apiTranscribeUrl = try {
            with(Uri.parse(extras.getString(ARG_CAPTIONS_TRANSCRIBE_URL, ""))) {
                if (isNetworkUrl()) {
                    toString()
                } else {
                    Log.w(TAG, "Cannot find Caption Transcribe API Url: invalid scheme")
                    null
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Cannot find Caption Transcribe API Url: parsing")
            null
        }

        Log.d(TAG, "Initialized: uploadUrl = $apiUploadUrl, transcribeUrl = $apiTranscribeUrl")
    }

    private fun provideCaptionsOkHttpClientBuilder() = OkHttpClient().newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .addInterceptor(logInterceptor)
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)

    private fun provideCaptionsRetrofit(): Retrofit? {
        if (apiUploadUrl.isNullOrBlank() || apiTranscribeUrl.isNullOrBlank()) {
            Log.w(TAG, "Cannot create captions service: not initialized")
            return null
        }
        // The base URL is fixed; the stored upload and transcribe URLs are not given to Retrofit
        // here.
        return Retrofit.Builder()
                .client(provideCaptionsOkHttpClientBuilder().build())
                .baseUrl("http://localhost/")
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
    }

    companion object {
        const val TAG = "CaptionsApi"

        const val ARG_API_KEY = "ARG_API_KEY"
        const val ARG_CAPTIONS_UPLOAD_URL = "ARG_CAPTIONS_UPLOAD_URL"
        const val ARG_CAPTIONS_TRANSCRIBE_URL = "ARG_CAPTIONS_TRANSCRIBE_URL"

        /**
         * Used alike for the connect, read and write timeouts.
         */
        private const val DEFAULT_TIMEOUT = 300L // 300 seconds
    }
}
