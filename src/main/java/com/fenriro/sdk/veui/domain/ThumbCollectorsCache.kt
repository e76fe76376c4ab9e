/*
 * Keeps one thumb collector handler per name. The first request for a name starts a new collector
 * thread, and later requests reuse its handler. clearCache resets and shuts down every handler,
 * then empties the map.
 */
package com.fenriro.sdk.veui.domain

import android.content.Context
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageSender

class ThumbCollectorsCache(private val context: Context) {

    private val collectorHandlers = LinkedHashMap<String, ThumbCollectorHandler>()

    fun getCollectorHandler(
        name: String,
        messageHandler: VideoThumbsMessageSender,
        resetAction: (() -> Unit)? = null
    ): ThumbCollectorHandler {
        return collectorHandlers.getOrPut(name) {
            ThumbCollectorThread(context, messageHandler).startAndGetHandler() as ThumbCollectorHandler
        }.apply {
            // This runs on every lookup, not only on creation, so a reused handler also gets this
            // caller's reset action, even a null one.
            setupResetAction(resetAction)
        }
    }

    fun clearCache() {
        collectorHandlers.forEach {
            it.value.resetData()
            it.value.sendShutdown()
        }
        collectorHandlers.clear()
    }
}
