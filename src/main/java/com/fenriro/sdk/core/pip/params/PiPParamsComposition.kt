package com.fenriro.sdk.core.pip.params

import android.graphics.Rect
import android.util.Size

/**
 * Where one source is drawn: [drawData] gets the output size and the source's frame size.
 */
class PiPParamsSource(
    val type: PiPParamsSourceType,
    val drawData: (outputSize: Size, frameSize: Size) -> PiPParamsSourceDrawData
)

/**
 * The sources of a picture-in-picture frame in drawing order, later ones over earlier ones.
 * Compositions are told apart by identity.
 */
class PiPParamsComposition(val params: List<PiPParamsSource>) {
    companion object {
        /** The camera alone over the whole output. */
        @JvmField
        val DEFAULT_2 = PiPParamsComposition(
            listOf(
                PiPParamsSource(PiPParamsSourceType.CAMERA) { outputSize, _ ->
                    PiPParamsSourceDrawData(Rect(0, 0, outputSize.width, outputSize.height), null)
                }
            )
        )
    }
}
