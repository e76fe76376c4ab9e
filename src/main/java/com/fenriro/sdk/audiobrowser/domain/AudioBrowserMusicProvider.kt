/*
 * Connects the host's content-feature flow to the audio browser screen. requestContent asks for UI
 * by returning an Intent that wraps the caller's extras. handleResult checks the license, reads
 * track parameters from the result extras, and shows a bottom sheet inside the host fragment.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.ui.AudioBrowserArgs
import com.fenriro.sdk.audiobrowser.ui.AudioBrowserBottomSheet
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.ProvideTrackContract
import com.fenriro.sdk.core.ui.ActiveAudioTrackObserver
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.lang.ref.WeakReference

class AudioBrowserMusicProvider : ContentFeatureProvider<TrackData, androidx.fragment.app.Fragment> {

    /**
     * The Intent names no target component and only carries the given extras.
     */
    override fun requestContent(
        context: Context,
        extras: Bundle?
    ): ContentFeatureProvider.Result<TrackData> = ContentFeatureProvider.Result.RequestUi(
        intent = Intent().apply {
            putExtras(extras)
        }
    )

    override fun handleResult(
        hostComponent: WeakReference<Fragment>,
        intent: Intent?,
        block: (trackData: TrackData?) -> Unit
    ) {
        if (!FenriroLicenseManager.license.supportsAudioBrowser) {
            // Audio browser is not available under the current license
            hostComponent.get()?.context?.let {
                val errorMessage = it.getString(R.string.not_supported_audio_browser)
                it.showTopToast(errorMessage)
            }
        } else {
            intent?.extras?.let { bundle ->
                val params = ProvideTrackContract.obtainParams(bundle) ?: return
                // The sheet goes through childFragmentManager, so it follows the host fragment's
                // lifecycle. observeActiveAudioTrack is true only when that fragment implements
                // ActiveAudioTrackObserver.
                hostComponent.get()?.let { fragment ->
                    AudioBrowserBottomSheet.newInstance(
                        AudioBrowserArgs(
                            observeActiveAudioTrack = fragment is ActiveAudioTrackObserver,
                            lastTrack = params.lastProvidedTrackData,
                            trackType = params.type,
                            minTrackDurationMs = params.minDuration
                        )
                    ).show(fragment.childFragmentManager, "AudioBrowserBottomSheet")
                }
            }
        }
    }
}
