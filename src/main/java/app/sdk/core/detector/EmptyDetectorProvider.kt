package app.sdk.core.detector

/**
 * Used when the detection module is absent: provides nothing.
 */
class EmptyDetectorProvider : DetectorProvider
