/*
 * Locates the session parameters file inside the movies directory of the current storage provider
 * and creates the directory and an empty file when they are missing. It refuses to proceed when
 * the directory is absent but a matching file already sits in the storage root.
 */
package com.fenriro.sdk.ve.data

import com.fenriro.sdk.core.data.SessionInitializationException
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.StorageProviderFactory
import java.io.File

class VeSdkSessionsParamsProvider(
    private val storageProviderFactory: StorageProviderFactory
) : SessionParamsProvider {
    /**
     * Each access queries the factory again, so every read reflects whichever provider it returns
     * at that moment.
     */
    private val moviesStorage: File
        get() = storageProviderFactory.getStorageProvider().moviesDir

    override fun getSessionParamsFile(): File {
        if (!moviesStorage.exists()) {
            val rootFolder = storageProviderFactory.getStorageProvider().getRootStorageDir()
            val sessionFileFound = rootFolder.listFiles()?.any { file ->
                !file.isDirectory && SESSION_PARAMS_FILE_NAME.contains(file.name)
            } == true

            if (sessionFileFound) {
                throw SessionInitializationException("Cannot initialize session. Folder is not created.")
            }

            moviesStorage.mkdirs()
        }

        return File(moviesStorage, SESSION_PARAMS_FILE_NAME).apply {
            if (!exists()) {
                createNewFile()
            }
        }
    }

    private companion object {
        const val SESSION_PARAMS_FILE_NAME = "session.txt"
    }
}
