/*
 * Builds native writer parameters from the filter's code, the dpi, the mapped compression and each
 * user field converted to native, keeping their order.
 */
package app.tiffwriter.options

import io.gallero.tiffwriter.model.TIFFWriterParameters

fun TiffWriterOptions.toNative(): TIFFWriterParameters {
    return TIFFWriterParameters(
            binarizationFilter.code,
            dpi,
            compression.toNative(),
            ArrayList(userDefinedFields.map { it.toNative() })
    )
}
