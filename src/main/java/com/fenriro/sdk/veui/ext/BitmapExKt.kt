package com.fenriro.sdk.veui.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF

import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect

import kotlin.math.min

/**
 * Extension method for easy drawing mask to bitmap instance
 */
internal fun Bitmap.drawBlurMask(
    coordinates: ObjectEffectCoordinatesParams,
    type: ObjectEffect.BlurEffect.ShapeType,
) {
    val maskPaint = Paint().apply {
        color = Color.WHITE
    }

    val canvas = Canvas(this)
    // Clears any previous mask so only the new shape stays opaque; white paint on an ALPHA_8
    // bitmap writes full alpha.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

    when (type) {
        is ObjectEffect.BlurEffect.ShapeType.Square -> {
            // The square side is the shorter of width and height, anchored at x,y; e.g. 100x60 at
            // (10,20) gives rect (10,20)-(70,80).
            val size = min(coordinates.width, coordinates.height)
            Pair(coordinates.x, coordinates.y)
                .run { Pair(first + size, second + size) }
                .let { (right, bottom) -> RectF(coordinates.x, coordinates.y, right, bottom) }
                .let { canvas.drawRect(it, maskPaint) }

        }
        is ObjectEffect.BlurEffect.ShapeType.Circle -> {
            // The circle is centred in the coordinate box with radius half the shorter side; e.g.
            // 100x60 gives radius = 30.
            val radius = min(coordinates.width, coordinates.height) / 2f
            val centerX = coordinates.x + coordinates.width / 2f
            val centerY = coordinates.y + coordinates.height / 2f
            canvas.drawCircle(centerX, centerY, radius, maskPaint)
        }
    }
}

/**
 * Returns new instance of [Bitmap] with specified size and masked canvas
 * @param width - expected width of bitmap
 * @param height - expected heights of bitmap
 * @param coordinates - left, top, width and height coordinates of drawing
 * @param type - shape type of the blur mask
 */
internal fun createBlurMaskBitmap(
    width: Int,
    height: Int,
    coordinates: ObjectEffectCoordinatesParams,
    type: ObjectEffect.BlurEffect.ShapeType,
): Bitmap {
    // ALPHA_8 keeps only alpha, so the mask takes one byte per pixel.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
    bitmap.drawBlurMask(coordinates, type)
    return bitmap
}

private const val MAX_BITMAP_SIZE = 4096
/**
 * returns bitmap instance with fit size (MAX_BITMAP_SIZE/MAX_BITMAP_SIZE) or if is's smaller
 * returns himself
 */
internal fun Bitmap.scaleToMaxSize(): Bitmap {
    return if (width > MAX_BITMAP_SIZE || height > MAX_BITMAP_SIZE) {
        // One scale from the tighter axis keeps the aspect ratio; e.g. 8192x2048 gives 0.5, so
        // 4096x1024.
        val targetScale = minOf(
            MAX_BITMAP_SIZE / width.toFloat(),
            MAX_BITMAP_SIZE / height.toFloat(),
        )
        val transformationMatrix = Matrix().apply {
            postScale(targetScale, targetScale)
        }

        Bitmap.createBitmap(this, 0, 0, width, height, transformationMatrix, true)
    } else {
        // Returns the same instance, not a copy, when both sides are at most 4096.
        this
    }
}
