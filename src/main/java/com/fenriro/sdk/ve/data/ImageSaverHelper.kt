package com.fenriro.sdk.ve.data

/**
 * Saves the export's images through [objectToFileManager].
 */
class ImageSaverHelper(private val objectToFileManager: ObjectToFileManager)
