package io.gallero.sdk.process

import android.util.SparseArray
import kotlin.jvm.JvmStatic

/**
 * The ImageFilterType enum provides the document image filters.
 */
enum class ImageFilterType private constructor(val code: Int, val filterName: String) {
	/**
	 * No filter: The original document image is returned as document image. No image filter / processing
	 * will be applied.
	 */
	NONE(ImageFilterTypeCodes.NONE_CODE, "none"),  // 0
	/**
	 * Color enhanced filter: Will return a processed, color enhanced version of the detected document.
	 */
	COLOR_ENHANCED(ImageFilterTypeCodes.COLOR_ENHANCED_CODE, "color_enhanced"),  // 1
	/**
	 * Grayscale filter: Will return a grayscale document image.
	 */
	GRAYSCALE(ImageFilterTypeCodes.GRAYSCALE_CODE, "grayscale"),  // 2
	/**
	 * Black and White filter. Will return a binarized (black and white) document image.
	 */
	BINARIZED(ImageFilterTypeCodes.BINARIZED_CODE, "binarized"),  // 3
	/**
	 * Color document filter: Will return a color document image. The background is made white.
	 */
	COLOR_DOCUMENT(ImageFilterTypeCodes.COLOR_DOCUMENT_CODE, "color_document"),  // 4
	/**
	 * Codes are not contiguous (5 to 10 and 12 are unused), so a code is not an ordinal; look
	 * types up with fromCode rather than by position in values().
	 */
	PURE_BINARIZED(ImageFilterTypeCodes.PURE_BINARIZED_CODE, "pure_binarized"),  // 11
	BACKGROUND_CLEAN(ImageFilterTypeCodes.BACKGROUND_CLEAN_CODE, "background_clean"),  // 13
	BLACK_AND_WHITE(ImageFilterTypeCodes.BLACK_AND_WHITE_CODE, "black_and_white"),  // 14
	OTSU_BINARIZATION(ImageFilterTypeCodes.OTSU_BINARIZATION_CODE, "otsu_binarization"),  // 15
	DEEP_BINARIZATION(ImageFilterTypeCodes.DEEP_BINARIZATION_CODE, "deep_binarization"),  // 16
	EDGE_HIGHLIGHT(ImageFilterTypeCodes.EDGE_HIGHLIGHT_CODE, "edge_highlight"),  // 17
	LOW_LIGHT_BINARIZATION(ImageFilterTypeCodes.LOW_LIGHT_BINARIZATION_CODE, "low_light_binarization"),  // 18
	LOW_LIGHT_BINARIZATION_2(ImageFilterTypeCodes.LOW_LIGHT_BINARIZATION_2_CODE, "low_light_binarization_2"),  // 19
	ML_BASED_BINARIZATION(ImageFilterTypeCodes.ML_BASED_BINARIZATION_CODE, "ml_based_binarization"); // 20



	/**
	 * Integer codes of the filter types.
	 */
	object ImageFilterTypeCodes {
		/**
		 * Each code must stay unique, because CODE_MAP keeps only the last type put for a repeated
		 * code.
		 */
		const val NONE_CODE = 0
		const val COLOR_ENHANCED_CODE = 1
		const val GRAYSCALE_CODE = 2
		const val BINARIZED_CODE = 3
		const val COLOR_DOCUMENT_CODE = 4
		const val PURE_BINARIZED_CODE = 11
		const val BACKGROUND_CLEAN_CODE = 13
		const val BLACK_AND_WHITE_CODE = 14
		const val OTSU_BINARIZATION_CODE = 15
		const val DEEP_BINARIZATION_CODE = 16
		const val EDGE_HIGHLIGHT_CODE = 17
		const val LOW_LIGHT_BINARIZATION_CODE = 18
		const val LOW_LIGHT_BINARIZATION_2_CODE = 19
		const val ML_BASED_BINARIZATION_CODE = 20
	}

	companion object ImageFilterTypeCompanion {
		/**
		 * Built once from values(), so a new enum entry is found by its code without editing this
		 * map.
		 */
		private val CODE_MAP = SparseArray<ImageFilterType>().apply {
				for (t in values()) put(t.code, t)
			}

		/**
		 * Static for Java callers. An unknown code, such as 5, throws IllegalStateException
		 * instead of returning null.
		 */
		@JvmStatic
		fun fromCode(code: Int): ImageFilterType {
			return CODE_MAP.get(code) ?: throw IllegalStateException("No Optimization type for code: $code")
		}

		/**
		 * The same lookup for a code read as text, as ImageFilterTypeAdapter stores it.
		 */
		@JvmStatic
		fun fromCodeString(code: String): ImageFilterType = fromCode(code.toInt())

		/**
		 * Filter types that produce a binarized image.
		 */
		@JvmStatic
		val binarizationTypes: List<ImageFilterType>
			get() = listOf(
				BINARIZED,
				DEEP_BINARIZATION,
				PURE_BINARIZED,
				LOW_LIGHT_BINARIZATION,
				LOW_LIGHT_BINARIZATION_2,
				OTSU_BINARIZATION,
			)
	}
}
