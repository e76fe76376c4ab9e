package com.fenriro.sdk.core.domain

/** Where a video of the session comes from. */
enum class VideoSourceType {
    CAMERA,
    GALLERY,
    CAMERA_SLIDESHOW,
    PIP,
    SLIDESHOW;

    companion object {
        /** The type of the given name, or null for an unknown one. */
        fun fromName(name: String): VideoSourceType? = values().firstOrNull { it.name == name }
    }
}
