package app.tiffwriter.options

import io.gallero.sdk.process.ImageFilterType

class TiffWriterOptions(
        binarizationFilter: ImageFilterType? = null,
        val dpi: Int,
        val compression: TiffCompression,
        val userDefinedFields: List<TiffUserField>) {

    val binarizationFilter: ImageFilterType

    /**
     * A null filter is accepted and stored as NONE. Any other value must be NONE or one of
     * getBinarizationFilters(), otherwise construction throws IllegalArgumentException.
     */
    init {
        if (binarizationFilter != null && binarizationFilter != ImageFilterType.NONE && !ImageFilterType.binarizationTypes.contains(binarizationFilter)) {
            throw IllegalArgumentException("You can use only filter types from ImageFilterType.getBinarizationFilters() or ImageFilterType.NONE")
        }

        this.binarizationFilter = binarizationFilter ?: ImageFilterType.NONE
    }

    /**
     * Each getter builds a new instance on every read, so two reads never return the same object.
     */
    companion object {

        /**
         * Creates default set of options which is suitable to write many image types to the output tiff file.
         */
        @get:JvmStatic
        val defaultOptions: TiffWriterOptions
            get() = TiffWriterOptions(
                    binarizationFilter = ImageFilterType.NONE,
                    dpi = 72,
                    compression = TiffCompression.COMPRESSION_LZW,
                    userDefinedFields = arrayListOf()
            )


        /**
         * Creates default set of options which is suitable to write binarized images to the output tiff file.
         */
        @get:JvmStatic
        val binarizedOptions: TiffWriterOptions
            get() = TiffWriterOptions(
                    binarizationFilter = ImageFilterType.PURE_BINARIZED,
                    dpi = 72,
                    compression = TiffCompression.COMPRESSION_CCITTFAX4,
                    userDefinedFields = arrayListOf()
            )
    }

}
