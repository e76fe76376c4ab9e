package com.fenriro.sdk.audiobrowser.mubert

/**
 * State of a track generation task, as the server's status code gives it.
 */
enum class GenerateStatus(val code: Int) {
    IN_PROGRESS(1),
    DONE(2),
    UNKNOWN(-1);

    companion object {
        fun getByCode(code: Int): GenerateStatus = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
