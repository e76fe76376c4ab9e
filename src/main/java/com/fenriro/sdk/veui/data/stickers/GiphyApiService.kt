package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

/**
 * The Giphy sticker API: search, trending (for an empty query) and file download.
 */
interface GiphyStickerApi {
    @GET("stickers/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("rating") rating: String
    ): StickerResponse

    @GET("stickers/trending")
    suspend fun trending(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("rating") rating: String
    ): StickerResponse

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}

/**
 * Builds the Giphy client once, every request signed with the key of [keyProvider] (the
 * `api_key` parameter). Its base URL is the setting "fenriro.giphyUrl" (a system property), so
 * that runs can point it at a local server.
 */
class GiphyApiService(
    private val networkAvailabilityInterceptor: Interceptor,
    private val keyProvider: StickerKeyProvider
) {

    val giphyStickerApi: GiphyStickerApi by lazy {
        Retrofit.Builder()
            .client(
                OkHttpClient().newBuilder()
                    .addInterceptor(networkAvailabilityInterceptor)
                    .addInterceptor { chain ->
                        val request = chain.request()
                        val url = request.url.newBuilder().addQueryParameter("api_key", keyProvider.stickerKey).build()
                        chain.proceed(request.newBuilder().url(url).build())
                    }
                    .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                    .build()
            )
            .baseUrl(System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(GiphyStickerApi::class.java)
    }

    companion object {
        const val BASE_URL_SETTING = "fenriro.giphyUrl"
        private const val DEFAULT_BASE_URL = "https://api.giphy.com/v1/"
        private const val DEFAULT_TIMEOUT = 60L
    }
}
