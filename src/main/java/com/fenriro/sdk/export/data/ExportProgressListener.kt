package com.fenriro.sdk.export.data

import java.io.File

/**
 * Progress of an export in percent, and the sound track file once it is written.
 */
interface ExportProgressListener {

    fun onProgress(progress: Int)

    fun onAudioEncoded(file: File) {}
}
