package com.fenriro.sdk.arcloud.data.source.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds [EffectsApi]. Every call names its full URL, so the base URL is never reached.
 */
class EffectsApiService(networkInterceptor: Interceptor) {

    val effectsApi: EffectsApi = Retrofit.Builder()
        .baseUrl("http://127.0.0.1/")
        .client(OkHttpClient.Builder().addInterceptor(networkInterceptor).build())
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .build()
        .create(EffectsApi::class.java)
}
