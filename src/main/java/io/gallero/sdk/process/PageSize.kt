package io.gallero.sdk.process

/**
 * The page size applied when building a PDF. FROM_IMAGE keeps each image's own dimensions.
 */
enum class PageSize {
	/**
	 * Default size - same as image size
	 */
	FROM_IMAGE,

	/**
	 * A4 Format.
	 */
	A4,

	/**
	 * A4 Format - fixed to portrait orientation.
	 */
	FIXED_A4,

	/**
	 * US-Letter Format.
	 */
	US_LETTER,

	/**
	 * US-Letter Format - fixed to portrait orientation.
	 */
	FIXED_US_LETTER,

	/**
	 * Automatic Page size for the device locale.
	 */
	AUTO_LOCALE,

	/**
	 * Automatic Page size.
	 */
	AUTO,
}
