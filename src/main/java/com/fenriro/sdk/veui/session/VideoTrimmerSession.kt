package com.fenriro.sdk.veui.session

import com.fenriro.sdk.ve.data.aspect.AspectSettings
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the trimmer state read back from the session file: the chosen aspect, the transitions
 * between the clips (their drawable class names) and whether a draft is being edited.
 */
class VideoTrimmerSession(defaultAspect: AspectSettings) {
    val aspect: MutableStateFlow<AspectSettings> = MutableStateFlow(defaultAspect)
    val transitions: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    val isDraftsMode: MutableStateFlow<Boolean> = MutableStateFlow(false)
}
