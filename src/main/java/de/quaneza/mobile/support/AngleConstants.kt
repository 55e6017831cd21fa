package de.quaneza.mobile.support

/**
 * Constants related to the rotation/angles.
 */
object AngleConstants {

  /**
   * Nil angle like `0F`.
   */
  const val ZERO_ANGLE = 0F

  /**
   * A `45F` degree rotation.
   */
  const val ROTATION_45 = 45F
}
