package com.fenriro.sdk.audiobrowser.data

import com.fenriro.sdk.core.data.DurationFormatter

/**
 * The audio browser's track durations, in the core clock form (m:ss).
 */
class AudioBrowserDurationFormatter : DurationFormatter by DurationFormatter()
