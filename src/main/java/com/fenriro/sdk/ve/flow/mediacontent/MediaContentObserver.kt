package com.fenriro.sdk.ve.flow.mediacontent

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.fenriro.sdk.core.data.MediaContentChangeListener

/**
 * Watches the device's videos and images in MediaStore while the flow runs and tells the media
 * listener of every change, so that its cached lists are read again.
 */
class MediaContentObserver(
    private val context: Context,
    private val listener: MediaContentChangeListener
) {

    private var observer: ContentObserver? = null

    fun registerContentObservers() {
        if (observer != null) return
        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                listener.onMediaContentChanged()
            }
        }
        listOf(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).forEach {
            context.contentResolver.registerContentObserver(it, true, contentObserver)
        }
        observer = contentObserver
    }

    fun unregisterContentObservers() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }
}
