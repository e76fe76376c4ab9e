/*
 * Marks Int values as timeline action categories; with SOURCE retention the marker is gone at
 * runtime.
 */
package com.fenriro.android.sdk.ve.timeline.domain

import kotlin.annotation.AnnotationRetention.SOURCE

@Retention(SOURCE)
annotation class TimelineActionCategory
