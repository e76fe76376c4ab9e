package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.downloaded

/**
 * Keeps only effects for which downloaded() returns true.
 */
private val DownloadedEffectFilter: (CheckableArEffect) -> Boolean = { it.downloaded() }
