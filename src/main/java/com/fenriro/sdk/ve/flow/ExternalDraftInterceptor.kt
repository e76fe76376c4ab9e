package com.fenriro.sdk.ve.flow

import android.app.Activity
import com.fenriro.sdk.core.data.Draft

/**
 * Told of every saved draft; a failed result is reported back to the flow.
 */
interface ExternalDraftInterceptor {
    suspend fun onDraftSaved(activity: Activity, draft: Draft): Result<Unit>
}
