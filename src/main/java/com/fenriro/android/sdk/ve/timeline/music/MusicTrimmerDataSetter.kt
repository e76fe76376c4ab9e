/*
 * Forwards each emitted MusicTrimmerData unchanged into liveData, usable wherever a
 * (MusicTrimmerData) -> Unit callback is expected.
 */
package com.fenriro.android.sdk.ve.timeline.music

import androidx.lifecycle.MediatorLiveData
import com.fenriro.android.sdk.ve.timeline.music.data.MusicTrimmerData

/**
 * Maps emitted value to target live data [liveData]
 */
private class MusicTrimmerDataSetter(
    private val liveData: MediatorLiveData<MusicTrimmerData>
) : (MusicTrimmerData) -> Unit {
    override fun invoke(data: MusicTrimmerData) {
        // Assigning value rather than posting means calls must come from the main thread; each
        // call replaces the current value.
        liveData.value = data
    }
}
