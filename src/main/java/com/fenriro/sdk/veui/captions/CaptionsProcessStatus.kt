/*
 * States of a captioning run: idle, in progress with an optional code, success carrying captions,
 * canceled, no speech recognized, or failure.
 */
package com.fenriro.sdk.veui.captions

sealed class CaptionsProcessStatus {
    object Default : CaptionsProcessStatus()

    data class InProgress(val code: Int? = null) : CaptionsProcessStatus()

    data class Success(val captions: List<CaptionsData>) : CaptionsProcessStatus()

    object Canceled : CaptionsProcessStatus()

    object NoSpeechRecognized : CaptionsProcessStatus()

    object Failure : CaptionsProcessStatus()
}
