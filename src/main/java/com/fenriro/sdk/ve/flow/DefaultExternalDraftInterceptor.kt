/*
 * Default draft interceptor that only writes the saved draft to the debug log and always reports
 * success, leaving the draft unchanged.
 */
package com.fenriro.sdk.ve.flow

import android.app.Activity
import android.util.Log
import com.fenriro.sdk.core.data.Draft

class DefaultExternalDraftInterceptor : ExternalDraftInterceptor {
    override suspend fun onDraftSaved(
        activity: Activity,
        draft: Draft
    ): Result<Unit> {
        Log.d(TAG, "onDraftSaved $draft")
        return Result.success(Unit)
    }
}

private const val TAG = "DefaultExternalDraftInterceptor"
