package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test

class CaptionsResponseTest {

    @Test
    fun theTranscriptionAnswerBecomesCaptionsOfLimitedLineAndDuration() {
        // The converter's plain Moshi finds the response's adapters through @JsonClass.
        val response = Moshi.Builder().build().adapter(CaptionsApiResponse::class.java).fromJson(
            """{"text": "hello big world again", "extra": 1, "segments": [
                {"startMs": 0, "endMs": 500, "text": "hello"}, {"startMs": 500, "endMs": 1200, "text": "big"},
                {"startMs": 1200, "endMs": 2000, "text": "world"}, {"startMs": 2000, "endMs": 4500, "text": "again"}]}"""
        )!!

        val captions = CaptionResultsParser().parse(response, CaptionResultsParser.Params(3000, 1000, 10))

        // "world" would make the first line too long; "again" passes the 3 s target but joins the
        // caption that is still under the 1 s minimum.
        assertEquals(
            listOf(CaptionResultsParser.Result(0, 1200, "hello big"), CaptionResultsParser.Result(1200, 4500, "world again")),
            captions
        )
    }
}
