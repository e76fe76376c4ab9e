package com.fenriro.sdk.arcloud.data.source.remote

import com.fenriro.sdk.arcloud.data.source.model.RemoteEffectsResponse
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The AR cloud: the effects list at the licence's cloud URL and each effect's zip at its uri.
 */
interface EffectsApi {

    @GET
    suspend fun getEffects(@Url url: String): RemoteEffectsResponse

    @Streaming
    @GET
    suspend fun getEffectData(@Url url: String): ResponseBody
}
