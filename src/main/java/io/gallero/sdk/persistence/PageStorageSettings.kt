/*
 * Holds the quality, format, file-extension flag and preview size used when page images are
 * written. Instances come only from the nested Builder, which starts from defaults (quality 80,
 * JPG, extension on, preview 1000) and lets callers override each value before build().
 */
package io.gallero.sdk.persistence

import kotlin.math.max
import kotlin.math.min

class PageStorageSettings private constructor(
    var imageQuality: Int,
    var imageFormat: PageImageFormat,
    var addImageFileFormatExtension: Boolean,
    val previewTargetMax: Int
) {

    class Builder {
        private var imageQuality = 80
        private var imageFormat = PageImageFormat.JPG
        private var addImageFileFormatExtension = true
        private var previewTargetMax = 1000

        fun setAddImageFileFormatExtension(addImageFileFormatExtension: Boolean): Builder {
            this.addImageFileFormatExtension = addImageFileFormatExtension
            return this
        }

        fun build(): PageStorageSettings {
            return PageStorageSettings(imageQuality, imageFormat, addImageFileFormatExtension, previewTargetMax)
        }

        fun setImageFormat(imageFormat: PageImageFormat): Builder {
            this.imageFormat = imageFormat
            return this
        }

        fun setImageQuality(imageQuality: Int): Builder {
            // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
            this.imageQuality = min(max(0, imageQuality), 100)
            return this
        }

        /**
         * Not range-checked. It is divided by the image's longer side to get the preview scale, so
         * 1000 on a 4000-pixel-wide image gives 0.25.
         */
        fun setPreviewTargetMax(previewTargetMax: Int): Builder {
            this.previewTargetMax = previewTargetMax
            return this
        }

    }

}
