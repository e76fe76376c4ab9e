package com.fenriro.sdk.veui.data.captions

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The captions service: an audio file is uploaded to [upload]'s address (the answer's
 * `x-transcribe-id` header names its location), then [transcribe] asks for the text of that
 * location: 200 with the text, 204 while it is not ready, 404 when the location is unknown.
 */
interface CaptionsApi {

    @POST
    suspend fun upload(
        @Url url: String,
        @Query("language") language: String,
        @Query("key") key: String,
        @Body file: RequestBody
    ): Response<ResponseBody>

    @GET
    suspend fun transcribe(
        @Url url: String,
        @Query("key") key: String,
        @Query("location") location: String,
        @Query("projectId") projectId: String
    ): Response<CaptionsApiResponse>
}
