/*
 * Three distinct internal Int codes, 1 to 3; the JvmName annotation fixes the Java class name
 * holding them.
 */
@file:JvmName("TimelineEffectEditorActionKt")

package com.fenriro.android.sdk.ve.timeline.domain

internal const val ACTION_PROVIDE_CONTENT = 1

internal const val ACTION_EDIT_CONTENT = 2

internal const val ACTION_EDIT_VIDEO_VOLUME = 3
