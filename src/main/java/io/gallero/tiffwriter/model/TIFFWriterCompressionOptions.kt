/*
 * Maps each TIFF compression scheme to its numeric code, and a code back to its scheme through
 * getByCode.
 */
package io.gallero.tiffwriter.model

/**
 * TIFF compression schemes, by their TIFF tag value.
 */
enum class TIFFWriterCompressionOptions(val code: Int) {
    COMPRESSION_NONE(1),
    COMPRESSION_CCITTRLE(2),
    COMPRESSION_CCITTFAX3(3),
    COMPRESSION_CCITTFAX4(4),
    COMPRESSION_LZW(5),
    COMPRESSION_ADOBE_DEFLATE(8),
    COMPRESSION_CCITTRLEW(32771),
    COMPRESSION_PACKBITS(32773),
    COMPRESSION_DEFLATE(32946);

    companion object {
        /**
         * Searches the entries in order; a code with no entry throws IllegalArgumentException
         * instead of returning null.
         */
        @JvmStatic
        fun getByCode(code: Int): TIFFWriterCompressionOptions =
            values().firstOrNull { it.code == code } ?: throw IllegalArgumentException("No TIFF compression for code: $code")
    }
}
