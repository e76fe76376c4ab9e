package com.fenriro.sdk.effects.ve.`object`

import android.content.Context

/**
 * The editor's source of GIF sticker decoders, bound once in the engine's Koin module.
 */
class GifDecoderProvider(private val context: Context)
