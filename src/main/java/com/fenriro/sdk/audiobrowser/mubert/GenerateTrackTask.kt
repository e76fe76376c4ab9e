package com.fenriro.sdk.audiobrowser.mubert

/**
 * Internal representation of a track generation task.
 */
data class GenerateTrackTask(
    /**
     * Track task identifier.
     */
    val id: String,
    /**
     * Status of generation process.
     */
    val status: GenerateStatus,
    /**
     * Link to the generated track.
     */
    val url: String,
)
