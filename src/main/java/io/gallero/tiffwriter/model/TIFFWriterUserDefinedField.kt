package io.gallero.tiffwriter.model

/**
 * A user-defined TIFF field; the value slot that matches the type is set.
 */
class TIFFWriterUserDefinedField(
    @JvmField val name: String,
    @JvmField val tag: Int,
    @JvmField val type: TIFFWriterUserDefinedFieldType,
    @JvmField val intValue: Int?,
    @JvmField val doubleValue: Double?,
    @JvmField val stringValue: String?
)
