/*
 * Lists the tunable image adjustments, each with an integer code and the Float range its value may
 * take. Most range over -1..1, while the four ZERO_BASED constants range over 0..1. TuneOperation
 * checks its value against minValue and maxValue, and fromCode maps a code back to its constant
 * through a lookup table filled once.
 */
package io.gallero.sdk.process

import android.util.SparseArray

enum class ImageFilterTuneType(
    val code: Int,
  val filterName: String,
  val minValue: Float,
  val maxValue: Float) {
  BRIGHTNESS(0,"BRIGHTNESS", -1.0f, 1.0f),
  CONTRAST(1, "CONTRAST", -1.0f, 1.0f),
  SATURATION_LOWER_BALANCE(2,"SATURATION_LOWER_BALANCE", -1.0f, 1.0f),
  SATURATION_UPPER_BALANCE(3,"SATURATION_UPPER_BALANCE", -1.0f, 1.0f),
  VIBRANCE(4,"VIBRANCE", -1.0f, 1.0f),
  BLACK_POINT(5,"BLACK_POINT", -1.0f, 1.0f),
  WHITE_POINT(6,"WHITE_POINT", -1.0f, 1.0f),
  SATURATION(7,"SATURATION", -1.0f, 1.0f),
  TINT(8,"TINT", -1.0f, 1.0f),
  TEMPERATURE(9,"TEMPERATURE", -1.0f, 1.0f),
  SHADOW(10,"SHADOW", -1.0f, 1.0f),
  HIGHLIGHTS(11,"HIGHLIGHTS", -1.0f, 1.0f),
  SPECIAL_CONTRAST(12,"SPECIAL_CONTRAST", -1.0f, 1.0f),
  WHITE_POINT_ZERO_BASED(13,"WHITE_POINT_ZERO_BASED", 0.0f, 1.0f),
  BLACK_POINT_ZERO_BASED(14,"BLACK_POINT_ZERO_BASED", 0.0f, 1.0f),
  CONTRAST_ZERO_BASED(15,"CONTRAST_ZERO_BASED", 0.0f, 1.0f),
  COMBINED_WHITE_BLACK_POINT(16,"COMBINED_WHITE_BLACK_POINT", -1.0f, 1.0f),
  COMBINED_SATURATION_ZERO_BASED(17,"COMBINED_SATURATION_ZERO_BASED", 0.0f, 1.0f);

  companion object {
    /**
     * Filled once in init below, when the companion object is first used.
     */
    private val BY_CODE = SparseArray<ImageFilterTuneType>()

    init {
      for (i in 0..values().size - 1) {
        val value = ImageFilterTuneType.values()[i]
        // If two constants shared a code, the later one would overwrite the earlier in the table.
        BY_CODE.put(value.code, value)
      }
    }

    /**
     * A missing code makes the SparseArray lookup return null, so, for example, fromCode(18)
     * throws IllegalStateException.
     */
    fun fromCode(code: Int): ImageFilterTuneType = BY_CODE[code] ?: throw IllegalStateException("No Optimization type for code: $code")
  }
}
