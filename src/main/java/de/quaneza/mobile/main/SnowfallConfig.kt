/*
 * Supplies snowfall settings to ConfettiController: fixed speed, scale and lifespan values, plus a
 * set of snowflake bitmaps. getBitmaps decodes the snowflake drawable once and derives eight
 * copies from it. Each copy is shrunk to a random size and given a random, nearly opaque alpha, so
 * the flakes differ in size and transparency. The random picks are made on every getBitmaps call,
 * so each call returns a new mix.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import de.quaneza.mobile.R
import de.quaneza.mobile.support.ConfettiController
import de.quaneza.mobile.support.util.BitmapUtils

import kotlin.random.Random

class SnowfallConfig : ConfettiController.ConfettiConfig {

    private companion object {
        private const val MIN_SCALE_PERCENT = 40
        private const val MAX_SCALE_PERCENT = 80
        private const val MAX_SPEED_PERCENT = 100
        private const val MIN_ALPHA = 230
        private const val MAX_ALPHA = 255

        private const val MIN_SCALE_FACTOR = 0.1f
        private const val MID_SCALE_FACTOR = 0.3f
        private const val HIGH_SCALE_FACTOR = 0.8f
        private const val MAX_SCALE_FACTOR = 0.9f

        private const val SPAWN_SPEED = 35f
        private const val DURATION_MS = 2500L
        private const val VELOCITY_MIN = 50f
        private const val VELOCITY_MAX = 320f
        private const val ROTATION_SPEED = 30f
    }

    override val minSpeed: Float get() = VELOCITY_MIN

    override val maxSpeed: Float get() = VELOCITY_MAX

    /**
     * Each override returns a companion constant as it stands: speed reports 30 and scale reports
     * 35.
     */
    override val speed: Float get() = ROTATION_SPEED

    override val scale: Float get() = SPAWN_SPEED

    override val lifespan: Long get() = DURATION_MS

    /**
     * The upper bound of nextInt is exclusive, so alpha falls in 230..254 and never reaches 255.
     */
    private fun randomAlpha(): Int {
        return Random.nextInt(MIN_ALPHA, MAX_ALPHA)
    }

    /**
     * Multiplies both percent bounds by factor, truncates them to Int, picks an integer below the
     * upper bound and divides by 100. With factor 1 the result is 0.40..0.79, and with factor 0.1
     * it is 0.04..0.07.
     */
    private fun randomScale(factor: Float = 1f): Float {
        return Random.nextInt((MIN_SCALE_PERCENT * factor).toInt(),
                (MAX_SCALE_PERCENT * factor).toInt()) / MAX_SPEED_PERCENT.toFloat()
    }

    /**
     * The check accepts 0..1 inclusive. randomScale never returns more than 0.79, so getBitmaps
     * cannot trip it. Width and height are truncated to Int separately.
     */
    private fun scaleBitmap(bitmap: Bitmap, scaleFactor: Float, alpha: Int): Bitmap {
        if (0.0 > scaleFactor || 1.0 < scaleFactor) {
            throw IllegalArgumentException("scaleFactor must be within 0 and 1 !")
        }
        val scaled = Bitmap.createScaledBitmap(bitmap,
                (bitmap.width * scaleFactor).toInt(),
                (bitmap.height * scaleFactor).toInt(), true)
        return BitmapUtils.applyAlpha(scaled, alpha)
    }

    override fun getBitmaps(context: Context): MutableList<Bitmap> {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.snowflake)

        // Four entries use the full range and four use the reduced factors 0.3, 0.1, 0.8 and 0.9.
        // All of them share the single decoded source bitmap.
        with(mutableListOf<Bitmap>()) {
            add(scaleBitmap(bitmap, randomScale(MID_SCALE_FACTOR), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(MIN_SCALE_FACTOR), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(HIGH_SCALE_FACTOR), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(MAX_SCALE_FACTOR), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(), randomAlpha()))
            add(scaleBitmap(bitmap, randomScale(), randomAlpha()))
            return this
        }
    }
}
