package com.fenriro.sdk.veui.domain

/**
 * Tells the aspect of the timeline thumbnails.
 */
interface ThumbAspectProvider {
    fun provide(): ThumbAspect
}

/**
 * Thumbnails follow the video's aspect.
 */
class DefaultThumbAspectProvider : ThumbAspectProvider {
    override fun provide(): ThumbAspect = ThumbAspect.ByVideo
}
