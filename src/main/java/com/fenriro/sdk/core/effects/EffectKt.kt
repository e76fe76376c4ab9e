/*
 * An http or https effect URI needs downloading; anything else counts as already downloaded.
 */
@file:JvmName("EffectKt")

package com.fenriro.sdk.core.effects

import android.webkit.URLUtil

fun Effect.shouldBeDownloaded(): Boolean = URLUtil.isNetworkUrl(effectUri.toString())

fun Effect.downloaded(): Boolean = shouldBeDownloaded().not()
