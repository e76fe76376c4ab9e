/*
 * Adapts a caller-built Intent into an activity-result contract that returns a TrackData.
 * createBundle packs the track type, a previously provided track and two durations as extras; the
 * launched screen reads them into Params with obtainParams and answers with a track under
 * EXTRA_RESULT_TRACK_DATA, which parseResult extracts.
 */
package com.fenriro.sdk.core.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackType

class ProvideTrackContract : ActivityResultContract<Intent, TrackData?>() {
    companion object {
        private const val EXTRA_TRACK_TYPE = "EXTRA_TRACK_TYPE"
        private const val EXTRA_LAST_PROVIDED_TRACK = "EXTRA_LAST_PROVIDED_TRACK"
        private const val EXTRA_MIN_TRACK_DURATION_MS = "EXTRA_MIN_TRACK_DURATION_MS"
        private const val EXTRA_VIDEO_DURATION_MS = "EXTRA_VIDEO_DURATION_MS"
        /**
         * Public because the answering activity must store its result under this key for
         * parseResult to find it.
         */
        const val EXTRA_RESULT_TRACK_DATA = "EXTRA_RESULT_TRACK_DATA"

        fun createBundle(
            type: TrackType = TrackType.ALL,
            lastProvidedTrackData: TrackData? = null,
            minDuration: Long = 0L,
            videoDuration: Long = 0L,
        ): Bundle {
            return bundleOf(
                EXTRA_TRACK_TYPE to type,
                EXTRA_LAST_PROVIDED_TRACK to lastProvidedTrackData,
                EXTRA_MIN_TRACK_DURATION_MS to minDuration,
                EXTRA_VIDEO_DURATION_MS to videoDuration,
            )
        }

        fun obtainParams(bundle: Bundle): Params {
            // A missing or non-TrackType extra falls back to TrackType.TRACK, and absent longs
            // read as 0, so any bundle yields Params.
            val type = bundle.getSerializable(EXTRA_TRACK_TYPE) as? TrackType ?: TrackType.TRACK
            val lastProvidedTrackData =
                bundle.getParcelable<TrackData>(EXTRA_LAST_PROVIDED_TRACK)
            val minDuration = bundle.getLong(EXTRA_MIN_TRACK_DURATION_MS, 0L)
            val videoDuration = bundle.getLong(EXTRA_VIDEO_DURATION_MS, 0L)
            return Params(type, lastProvidedTrackData, minDuration, videoDuration)
        }
    }

    override fun createIntent(context: Context, input: Intent): Intent {
        // Passed through unchanged: the caller sets the target and attaches the createBundle
        // extras itself.
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): TrackData? {
        // Any other result code, or an OK reply lacking the extra, gives null.
        return if (resultCode == Activity.RESULT_OK) {
            intent?.getParcelableExtra<TrackData>(EXTRA_RESULT_TRACK_DATA)
        } else {
            null
        }
    }

    data class Params(
        val type: TrackType,
        val lastProvidedTrackData: TrackData?,
        val minDuration: Long,
        val videoDuration: Long
    )
}
