/*
 * Turns a track status response into a Result holding generation tasks or a failure, checking the
 * data payload first, then the error payload, and falling back to an unknown loading failure.
 */
package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ApiException
import com.fenriro.sdk.audiobrowser.mubert.GenerateStatus
import com.fenriro.sdk.audiobrowser.mubert.GenerateTrackTask
import com.fenriro.sdk.audiobrowser.mubert.TrackStatusResponse

/**
 * Maps [TrackStatusResponse] to [Result] by parsing exceptions and mapping to it the track id status.
 */
class TrackStatusResultMapper(private val apiExceptionParser: ApiExceptionParser) :
    Mapper<TrackStatusResponse, List<GenerateTrackTask>> {

    override fun map(params: TrackStatusResponse): Result<List<GenerateTrackTask>> =
        when {
            // Data wins over error, so a response carrying both maps to Result.Data and its error
            // is dropped.
            params.data != null -> {
                // An empty task list still gives Result.Data with an empty list.
                val tasks = params.data.tasks.map { taskData ->
                    GenerateTrackTask(
                        id = taskData.taskId,
                        status = GenerateStatus.getByCode(taskData.statusCode),
                        url = taskData.url
                    )
                }

                Result.Data(tasks)
            }
            params.error != null -> {
                val exception = ApiException(
                    code = params.error.code,
                    message = params.error.text
                )

                // The failure carries whatever exception apiExceptionParser returns for the built
                // ApiException, not the ApiException itself.
                Result.Failure(apiExceptionParser.parse(exception))
            }
            else -> Result.Failure(TrackLoadingException.Unknown())
        }

}
