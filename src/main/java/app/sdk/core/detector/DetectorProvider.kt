package app.sdk.core.detector

/**
 * Provides the document detectors of the optional detection module (none is requested yet).
 */
interface DetectorProvider
