/*
 * Holds OCR options that are fixed when the object is built, at present only whether pages are
 * binarized before recognition. Instances come from OcrSettingsBuilder, whose binarize flag starts
 * as true and whose setter returns the builder for chaining.
 */
package k.d.b.ocr.tess

class OcrSettings {
    internal val binarizeImage: Boolean

    private constructor(binarizeImage: Boolean) {
        this.binarizeImage = binarizeImage
    }

    private constructor(builder: OcrSettingsBuilder) {
        this.binarizeImage = builder.binarize
    }

    class OcrSettingsBuilder {
        val binarizeDefault = true

        var binarize: Boolean = binarizeDefault
            private set

        fun setBinarizeImage(binarizeImage: Boolean): OcrSettingsBuilder {
            this.binarize = binarizeImage
            return this
        }

        fun build(): OcrSettings {
            return OcrSettings(this)
        }
    }
}
