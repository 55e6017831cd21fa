/*
 * Supplies the confetti images for ConfettiController by decoding seven drawable resources through
 * the given context's resources.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.quaneza.mobile.R
import de.quaneza.mobile.support.ConfettiController

class HealthXConfetti : ConfettiController.ConfettiConfig {

  /**
   * Decodes again on every call, so each call returns a new list of seven new bitmaps in the order
   * confetti_1 through confetti_7.
   */
  override fun getBitmaps(context: Context): List<Bitmap> {
    val resources = context.resources
    val bitmaps = ArrayList<Bitmap>()

    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_1))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_2))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_3))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_4))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_5))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_6))
    bitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.confetti_7))

    return bitmaps
  }
}
