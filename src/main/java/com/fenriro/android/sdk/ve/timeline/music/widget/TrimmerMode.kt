package com.fenriro.android.sdk.ve.timeline.music.widget

import kotlin.annotation.AnnotationRetention.SOURCE

/**
 * Marks Int values holding the trimmer's drag mode: 0 idle, 1 left pointer, 2 right pointer,
 * 3 cursor (see [MediaTrimmerView.mode]).
 */
@Retention(SOURCE)
annotation class TrimmerMode
