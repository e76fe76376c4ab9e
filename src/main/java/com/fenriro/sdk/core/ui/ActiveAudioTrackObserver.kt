package com.fenriro.sdk.core.ui

/**
 * Marks a host that shows the active audio track, so music providers offer it in their screens.
 */
interface ActiveAudioTrackObserver
