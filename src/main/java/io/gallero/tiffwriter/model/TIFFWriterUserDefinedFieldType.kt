/*
 * Lists the value types of user-defined TIFF fields with numeric codes; getByCode maps a code
 * back.
 */
package io.gallero.tiffwriter.model

/**
 * Value types of user-defined TIFF fields.
 */
enum class TIFFWriterUserDefinedFieldType(val code: Int) {
    NumericInteger(0),
    NumericDouble(1),
    String(2);

    companion object {
        /**
         * Any code other than 0, 1 and 2 throws IllegalArgumentException.
         */
        @JvmStatic
        fun getByCode(code: Int): TIFFWriterUserDefinedFieldType =
            values().firstOrNull { it.code == code } ?: throw IllegalArgumentException("No TIFF field type for code: $code")
    }
}
