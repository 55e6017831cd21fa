package io.gallero.sdk.core.contourdetector

/**
 * Configuration for ContourDetector.
 */
class ContourDetectorConfig private constructor(val detectorType: ContourDetector.DetectorMode) {
    /**
     * The only way to reach this constructor is through Builder.build().
     */
    private constructor(builder: Builder) : this(detectorType = builder.detectorType) {

    }

    class Builder {
        /**
         * Stays EDGE_BASED unless setDetectorType is called. The private setter leaves that method
         * as the only way to change it.
         */
        var detectorType: ContourDetector.DetectorMode = ContourDetector.DetectorMode.EDGE_BASED
            private set

        /**
         * Sets detector type
         *
         * @param type defines which engine to use. Default is EDGE_BASED
         */
        fun setDetectorType(type: ContourDetector.DetectorMode): Builder {
            // Returns the same builder so calls can be chained before build().
            detectorType = type
            return this
        }

        fun build(): ContourDetectorConfig {
            return ContourDetectorConfig(this)
        }

    }
}
