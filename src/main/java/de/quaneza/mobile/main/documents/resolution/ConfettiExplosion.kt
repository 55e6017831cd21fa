/*
 * Supplies a fixed ConfettiController configuration that bursts bitmap confetti from a given
 * point. PARTICLE_COUNT particles come from pointOfExplosion after startDelay, and the controller
 * reads the speed, rotation, scale and lifespan values from the overridden properties. Each
 * particle shows one of three drawable bitmaps picked at random.
 */
package de.quaneza.mobile.main.documents.resolution

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import com.github.jinatonic.confetti.ConfettoGenerator
import com.github.jinatonic.confetti.confetto.BitmapConfetto
import de.quaneza.mobile.R
import de.quaneza.mobile.support.ConfettiController

private const val MIN_ROTATION: Float = -650f

private const val PARTICLE_COUNT: Int = 50

/** Explosion of confetti bitmaps from a given point. */
class ConfettiExplosion(
        val pointOfExplosion: Point) : ConfettiController.ConfettiConfig {
    override val rotation: Float = 700f
    override val scale: Float = 350f
    override val speed: Float = 360f
    override val lifespan: Long = 120L
    override val initialRotation: Float = 500f
    override val maxSpeed: Float = 250f
    override val maxRotation: Float = 200f
    /**
     * Only the minimum rotation is negative; all the other limits here are zero or positive.
     */
    override val minRotation: Float = MIN_ROTATION
    override val minSpeed: Float = 0f
    // Delay before emitting bitmaps
    override val startDelay: Long = 4000L

    override val origin: ConfettiController.Origin
        get() {
            // A new Origin is built on every read, but it always holds the same point because
            // pointOfExplosion is a val.
            return ConfettiController.Origin(pointOfExplosion,
                    PARTICLE_COUNT, 0)
        }

    override fun createEmitter(context: Context): ConfettoGenerator {
        return ConfettoGenerator { random ->
            val bitmaps = getBitmaps(context)
            // nextInt(3) gives an index from 0 to 2, so each bitmap is equally likely.
            val index = random.nextInt(bitmaps.size)
            BitmapConfetto(bitmaps[index])
        }
    }

    /**
     * The list always has the same three bitmaps in a fixed order, which the random index in
     * createEmitter relies on.
     */
    override fun getBitmaps(context: Context): List<Bitmap> {
        val res = context.resources
        val dogBitmap = BitmapFactory.decodeResource(res, R.drawable.monetti_1)
        val catBitmap = BitmapFactory.decodeResource(res, R.drawable.monetti_2)
        val horseBitmap = BitmapFactory.decodeResource(res, R.drawable.monetti_3)

        val bitmaps = ArrayList<Bitmap>()
        bitmaps.add(dogBitmap)
        bitmaps.add(catBitmap)
        bitmaps.add(horseBitmap)

        return bitmaps
    }
}
