package com.fenriro.sdk.core.data

import android.net.Uri

/**
 * Told when the device's media store has changed, so that cached lists are read again.
 */
interface MediaContentChangeListener {
    fun onMediaContentChanged()
}

/**
 * Gives the newest media of the device's gallery, or null when it has none.
 */
interface LastMediaResourceProvider {
    fun getLastResourceUri(): Uri?
}
