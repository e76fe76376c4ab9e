package com.fenriro.sdk.veui.data.captions

/**
 * Utility class for parsing [CaptionsApiResponse] and map it into the list of captions.
 * Each caption has limited amount of characters on a separate line.
 */
class CaptionResultsParser {

    /**
     * Spans from the first segment's start to the last segment's end, with their combined text.
     */
    data class Result(
        val startMs: Long,
        val endMs: Long,
        val text: String
    )

    data class Params(
        val targetDurationMs: Long,
        val minDurationMs: Long,
        val maxLineCharacters: Int,
    )

    /**
     * @param params - define duration range and max character per line for captions
     *
     * @return list of captions limited by number of characters per caption and having duration in a certain range
     */
    fun parse(
        response: CaptionsApiResponse,
        params: Params
    ): List<Result> {
        /**
         * Blank text or no segments gives an empty list, even if the other one is present.
         */
        if (response.text.isBlank() || response.segments.isEmpty()) {
            return emptyList()
        }
        /**
         * Finished captions, each a non-empty run of consecutive segments.
         */
        val captions = mutableListOf<List<Segment>>()
        // segment fits while the caption text stays within the line limit
        val limitByCharacters: (Segment, MutableList<Segment>) -> Boolean = { segment, caption ->
            (caption + segment).text().length <= params.maxLineCharacters
        }
        // segment fits while the caption is still shorter than the minimal duration
        val limitByMinDuration: (Segment, MutableList<Segment>) -> Boolean = { _, caption ->
            caption.totalDurationMs() < params.minDurationMs
        }
        var currentCaption = mutableListOf<Segment>()
        response.segments.forEach { segment ->
            if (currentCaption.isEmpty()) {
                currentCaption.add(segment)
            } else {
                // Measured from the end of the caption's last segment, so gaps count. E.g. a
                // caption ending at 1000 and a segment ending at 1800 adds 800.
                val nextSegmentDuration = segment.endMs - currentCaption.last().endMs
                val currentCaptionDuration = currentCaption.totalDurationMs()
                // do not spend too much duration on a single caption
                if (currentCaptionDuration + nextSegmentDuration <= params.targetDurationMs) {
                    // Within the target duration, only the character limit can close the caption.
                    handleCaptionResult(segment, currentCaption, captions, limitByCharacters)
                } else {
                    // Past the target, the segment is still appended while the caption is shorter
                    // than minDurationMs. Short captions therefore grow beyond the target.
                    handleCaptionResult(segment, currentCaption, captions, limitByMinDuration)
                }
            }
        }
        if (currentCaption.isNotEmpty()) {
            // If last caption duration less than minDurationMs -> add them to previous caption.
            // This may exceed target duration.
            if (captions.isNotEmpty() && currentCaption.totalDurationMs() < params.minDurationMs) {
                val lastCaption = captions.last().toMutableList()
                lastCaption.addAll(currentCaption.toList())

                captions.removeLast()
                currentCaption = lastCaption
            }

            captions.add(currentCaption)
        }
        return captions.mapNotNull { it.toResult() }
    }

    private fun handleCaptionResult(
        segment: Segment,
        currentCaption: MutableList<Segment>,
        captions: MutableList<List<Segment>>,
        limitBy: (Segment, MutableList<Segment>) -> Boolean
    ) {
        if (limitBy(segment, currentCaption)) {
            currentCaption.add(segment)
        } else {
            // Copy before clearing, because the same mutable list is reused for the next caption.
            captions.add(currentCaption.toList())
            currentCaption.clear()
            currentCaption.add(segment)
        }
    }

    private fun List<Segment>.toResult(): Result? {
        if (isEmpty()) {
            return null
        }

        return Result(
            startMs = first().startMs,
            endMs = last().endMs,
            text = text()
        )
    }
}
