package com.fenriro.sdk.audiobrowser.mubert

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The Mubert server's calls.
 */
interface MubertApi {
    @Streaming
    @GET
    suspend fun downloadFile(@Url url: String): ResponseBody
}
