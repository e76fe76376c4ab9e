/*
 * Modes in which a media gallery request can be opened.
 */
package com.fenriro.sdk.core.domain

enum class OpenGalleryMode {
    NORMAL,
    FEATURE_BACKGROUND,
    ADD_TO_TRIMMER,
    AUTOCUT
}
