/*
 * Converts a Mubert track request response into a Result. When data is present it wins, and each
 * task becomes a GenerateTrackTask whose status is looked up from its code. Otherwise an error in
 * the response is turned into a failure, and a response with neither data nor error gives Unknown.
 */
package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ApiException
import com.fenriro.sdk.audiobrowser.mubert.GenerateStatus
import com.fenriro.sdk.audiobrowser.mubert.GenerateTrackTask
import com.fenriro.sdk.audiobrowser.mubert.RequestTrackResponse

internal class RequestTracksMapper(
    private val apiExceptionParser: ApiExceptionParser
) : Mapper<RequestTrackResponse, List<GenerateTrackTask>> {

    override fun map(params: RequestTrackResponse): Result<List<GenerateTrackTask>> {
        return if (params.data != null) {
            Result.Data(params.data.tasks.map { task ->
                GenerateTrackTask(
                    id = task.taskId,
                    status = GenerateStatus.getByCode(task.statusCode),
                    url = task.url
                )
            })
        } else if (params.error != null) {
            // The error code and text are wrapped as an ApiException, so the shared parser decides
            // which failure type is returned.
            Result.Failure(apiExceptionParser.parse(ApiException(params.error.code, params.error.text)))
        } else {
            Result.Failure(TrackLoadingException.Unknown())
        }
    }
}
