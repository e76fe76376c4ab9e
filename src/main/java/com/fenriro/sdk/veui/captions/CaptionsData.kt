/*
 * One caption: text shown between start and end times, keyed by a UUID.
 */
package com.fenriro.sdk.veui.captions

import java.util.UUID

data class CaptionsData(
    val uuid: UUID,
    val startTime: Long,
    val endTime: Long,
    val text: String
)
