package com.fenriro.sdk.core.data

import java.io.File

/**
 * Places a session's files in folders under [rootDir], creating each folder when it is asked for;
 * the movies folder is left to the session params code, for which its absence means a cleared
 * session.
 */
class VideoStorageProvider(
    private val uriHelper: UriHelper,
    private val rootDir: File
) : MediaSessionStorageProvider {

    override fun getRootStorageDir(): File = rootDir.apply { mkdirs() }

    override fun getSessionDir(): File = dir(SESSION_DIR)

    override fun getMoviesDir(): File = File(getSessionDir(), MOVIES_DIR)

    override fun getCameraDir(): File = dir(SESSION_DIR, CAMERA_DIR)

    override fun getSlideshowDir(): File = dir(SESSION_DIR, SLIDESHOW_DIR)

    override fun getAudioDir(): File = dir(AUDIO_DIR)

    private fun dir(vararg path: String): File =
        path.fold(rootDir) { parent, child -> File(parent, child) }.apply { mkdirs() }

    private companion object {
        const val SESSION_DIR = "session"
        const val MOVIES_DIR = "movies"
        const val CAMERA_DIR = "camera"
        const val SLIDESHOW_DIR = "slideshow"
        const val AUDIO_DIR = "audio"
    }
}
