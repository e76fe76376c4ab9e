package com.fenriro.sdk.export.data

/**
 * Publishes an exported video, e.g. to the device gallery.
 */
interface PublishManager {
    fun publish(video: ExportedVideo)
}

/**
 * Publishes nothing: the video stays in the export directory.
 */
class DefaultPublishManager : PublishManager {
    override fun publish(video: ExportedVideo) {}
}
