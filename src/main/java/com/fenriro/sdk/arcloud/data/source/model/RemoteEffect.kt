package com.fenriro.sdk.arcloud.data.source.model

/**
 * One effect of the AR cloud list: [uri] is its zip archive.
 */
data class RemoteEffect(
    val name: String,
    val uri: String,
    val preview: String?,
    val eTag: String?,
    val arType: String
)

internal fun RemoteEffect.mapToArEffect() = ArEffect(
    id = name.hashCode(),
    name = name,
    uri = uri,
    preview = preview,
    eTag = eTag,
    arType = arType
)
