/*
 * Plain value holding a recording's URI string, effect names, picture-in-picture flag and source
 * type.
 */
package com.fenriro.sdk.core.domain

data class SerializableCameraRecording(
    val uri: String,
    val effects: List<String>,
    val pipApplied: Boolean,
    val type: VideoSourceType
)
