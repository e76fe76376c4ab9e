package com.fenriro.sdk.audiobrowser.mubert

/**
 * The server's answer about generation tasks: their states, or an error.
 */
data class TrackStatusResponse(val data: TasksData?, val error: ErrorData?)

data class TasksData(val tasks: List<TaskData>)

data class TaskData(val taskId: String, val statusCode: Int, val url: String)

data class ErrorData(val code: Int, val text: String)
