/*
 * Pins how TrackStatusResultMapper turns Mubert track status responses into Result values.
 * failureOf wraps a bare error code in a response with no data and unwraps the failure. The first
 * test fixes the codes on both sides of each range: 415 still maps to a client error but 416 is
 * unknown, and 500 maps to a server error but 506 is unknown. The second test shows that data
 * takes priority over an error, and that an empty response maps to Unknown.
 */
package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.MubertApiExceptionParser
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ErrorData
import com.fenriro.sdk.audiobrowser.mubert.GenerateStatus
import com.fenriro.sdk.audiobrowser.mubert.TaskData
import com.fenriro.sdk.audiobrowser.mubert.TasksData
import com.fenriro.sdk.audiobrowser.mubert.TrackStatusResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackStatusResultMapperTest {

    private val mapper = TrackStatusResultMapper(MubertApiExceptionParser())

    /**
     * Throws ClassCastException if the mapper returns data instead of a failure.
     */
    private fun failureOf(code: Int) =
        (mapper.map(TrackStatusResponse(null, ErrorData(code, "error"))) as Result.Failure).exception

    @Test
    fun serverErrorCodesMapToTheirFailures() {
        assertEquals(TrackLoadingException.ApiLicenseWrongKey(), failureOf(106))
        assertEquals(TrackLoadingException.ApiLicenseExpired(), failureOf(301))
        assertEquals(TrackLoadingException.ClientError(), failureOf(415))
        assertEquals(TrackLoadingException.Unknown(), failureOf(416))
        assertEquals(TrackLoadingException.ServerError(), failureOf(500))
        assertEquals(TrackLoadingException.Unknown(), failureOf(506))
    }

    @Test
    fun dataWinsOverErrorAndNeitherIsUnknown() {
        // One finished task.
        val tasks = TasksData(listOf(TaskData("t1", GenerateStatus.DONE.code, "http://127.0.0.1/t1.mp3")))
        // The response carries both tasks and a 500 error. The test expects the tasks to be
        // returned.
        val result = mapper.map(TrackStatusResponse(tasks, ErrorData(500, "error")))
        assertEquals(GenerateStatus.DONE, (result as Result.Data).data.single().status)
        assertEquals(
            TrackLoadingException.Unknown(),
            (mapper.map(TrackStatusResponse(null, null)) as Result.Failure).exception
        )
    }
}
