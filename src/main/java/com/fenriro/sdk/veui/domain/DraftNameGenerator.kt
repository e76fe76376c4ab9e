package com.fenriro.sdk.veui.domain

import java.text.DateFormat
import java.util.Date

/**
 * Names a draft by the day it was made; the drafts of one day after the first get their number
 * on that day.
 */
class DraftNameGenerator {
    fun provide(sameDayIndex: Int, creationTimestampMs: Long): String {
        val day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(creationTimestampMs))
        return if (sameDayIndex > 0) "$day ($sameDayIndex)" else day
    }
}
