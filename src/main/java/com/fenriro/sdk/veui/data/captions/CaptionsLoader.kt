/*
 * Contract for uploading an audio file for captioning and fetching a transcription by its
 * location.
 */
package com.fenriro.sdk.veui.data.captions

import com.fenriro.sdk.veui.captions.CaptionsLanguage
import java.io.File

interface CaptionsLoader {

    suspend fun upload(audioSource: File, language: CaptionsLanguage, key: String): String?
    suspend fun transcribe(location: String): LoadCaptionsResult
}
