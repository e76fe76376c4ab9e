/*
 * Checks where a new object effect is placed and how its corners reach the renderer. It also
 * checks how a caption's coordinates are recomputed when its group moves and scales.
 */
package com.fenriro.sdk.veui.domain

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Size
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ObjectEffectPlacementTest {

    @Test
    fun aNewEffectIsCentredAndItsRotatedCornersGoToTheRenderer() {
        val params = getCenterEffectCoordinatesParams(200, 100, Size(1080, 1920))
        // Centred: x = (1080 − 200) / 2 = 440 and y = (1920 − 100) / 2 = 910, with scale 1 and no
        // rotation.
        assertEquals(ObjectEffectCoordinatesParams(440f, 910f, 200f, 100f, 1f, 0f), params)

        val rect = RectParams()
        // Scale 2 and rotation 90 are passed here with an identity matrix, not taken from params.
        rect.setCoordinates(params.x, params.y, params.width, params.height, 2f, 90f, Matrix())

        // Doubled to 400 x 200 and turned a quarter about the centre (540, 960).
        val corners = FloatArray(8).also { rect.getRenderParams()!!.get(it) }
        // The turned box is 200 wide by 400 high, spanning x 440 to 640 and y 760 to 1160. The
        // 0.01 tolerance allows for rounding in the rotation.
        assertArrayEquals(floatArrayOf(640f, 760f, 640f, 1160f, 440f, 760f, 440f, 1160f), corners, 0.01f)
    }

    @Test
    fun captionsFollowTheirGroupWhenItMovesAndScales() {
        // The group starts at (0, 0), 100 by 100, then moves 100 to the right while its scale
        // doubles.
        val origin = ObjectEffectCoordinatesParams(0f, 0f, 100f, 100f, 1f, 0f)
        val target = ObjectEffectCoordinatesParams(100f, 0f, 100f, 100f, 2f, 0f)
        // In the result the caption keeps its 20 by 20 size, and the doubling is carried by scale
        // 2.
        val caption = ObjectEffect.TextEffect(
            ParcelUuid(UUID.randomUUID()), 0, 1000, 0,
            ObjectEffectCoordinatesParams(60f, 40f, 20f, 20f, 1f, 0f),
            appearanceParams = TextOnVideoAppearanceParams("a", 0, 0, 0, 0, false, "", true),
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        )

        // Its centre (70, 50) sits 20 right of the group's; twice that from the new centre (150, 50).
        assertEquals(
            ObjectEffectCoordinatesParams(180f, 40f, 20f, 20f, 2f, 0f),
            ObjectEffectCoordinatesParams.recalculateEffectCoordinates(caption, origin, target)
        )
    }
}
