package com.fenriro.sdk.arcloud.data.source.model

/**
 * Every property has a default, so an instance can be built with no arguments.
 */
data class ArEffect(
    var id: Int = 0,
    var name: String = "",
    var uri : String = "",
    var preview: String? = null,
    var eTag : String? = null,
    var default: Boolean = false,
    var typeId: Int = 1001,
    var arType: String = ""
)
