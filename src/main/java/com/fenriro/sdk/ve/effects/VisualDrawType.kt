package com.fenriro.sdk.ve.effects

import androidx.annotation.IntDef

/**
 * The draw type of an effect drawable: 0 colour (LUT), 1 visual FX, 2 sticker, 3 speed, 4 mask,
 * 5 watermark, 6 blur, 7 text, 8 transition, 9 HSL, 10 GIF sticker.
 */
@IntDef(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
@Retention(AnnotationRetention.SOURCE)
annotation class VisualDrawType
