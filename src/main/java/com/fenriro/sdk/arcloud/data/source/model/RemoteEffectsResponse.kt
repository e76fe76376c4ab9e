/*
 * Moshi body of the AR cloud effects list answer.
 */
package com.fenriro.sdk.arcloud.data.source.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteEffectsResponse(val effects: List<RemoteEffect>)
