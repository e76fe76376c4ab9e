/*
 * Holds one Retrofit MubertApi, created on first use. It has a network interceptor, 60-second
 * connect and read timeouts, and a Moshi converter that uses Kotlin reflection.
 */
package com.fenriro.sdk.audiobrowser.mubert

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Mubert client once. Its base URL is the setting "fenriro.mubertUrl" (a system
 * property), so that runs can point it at a local server.
 */
class MubertApiService(
    private val networkAvailabilityInterceptor: Interceptor
) {

    /**
     * Lazy creation reads the system property only once, on the first getMubertApi call; later
     * changes to the property have no effect.
     */
    private val api by lazy {
        Retrofit.Builder()
            .client(
                OkHttpClient().newBuilder()
                    .addInterceptor(networkAvailabilityInterceptor)
                    .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .build()
            )
            .baseUrl(System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(MubertApi::class.java)
    }

    fun getMubertApi(): MubertApi = api

    companion object {
        const val BASE_URL_SETTING = "fenriro.mubertUrl"
        private const val DEFAULT_BASE_URL = "https://api-b2b.mubert.com/v2/"
        private const val DEFAULT_TIMEOUT = 60L
    }
}
