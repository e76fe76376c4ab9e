/*
 * Converts an answer into a Result, so failures come back as values.
 */
package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.Result

interface Mapper<P, R> {
    fun map(params: P): Result<R>
}
