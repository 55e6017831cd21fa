package io.gallero.tiffwriter.model

/**
 * How a TIFF file is written: binarization filter code, resolution, compression and extra fields.
 */
class TIFFWriterParameters(
    @JvmField val binarizationFilterCode: Int,
    @JvmField val dpi: Int,
    @JvmField val compression: TIFFWriterCompressionOptions,
    @JvmField val userFields: ArrayList<TIFFWriterUserDefinedField>
)
