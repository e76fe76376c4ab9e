/*
 * Retrofit interface for the Mubert server. Paths resolve against the service's base URL, while
 * downloadFile takes a full URL and streams the body instead of buffering it.
 */
package com.fenriro.sdk.audiobrowser.mubert

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The Mubert server's calls. Each JSON call posts {"method", "params"} to the method's path.
 */
interface MubertApi {
    @Streaming
    @GET
    suspend fun downloadFile(@Url url: String): ResponseBody

    @POST("GetPlayMusic")
    suspend fun getPlayMusic(@Body body: Map<String, @JvmSuppressWildcards Any>): GetPlayMusicResponse

    /**
     * The answer has the same shape as TrackStatus, because RequestTrackResponse is an alias of
     * TrackStatusResponse.
     */
    @POST("RecordTrack")
    suspend fun requestTracks(@Body body: Map<String, @JvmSuppressWildcards Any>): RequestTrackResponse

    @POST("TrackStatus")
    suspend fun trackStatus(@Body body: Map<String, @JvmSuppressWildcards Any>): TrackStatusResponse
}
