package io.gallero.sdk.process

/**
 * Kinds of image operations; Gson writes them into the operations JSON for the image processor.
 */
enum class OperationType {
    CROP, ROTATE, RESIZE, FILTER, TUNE
}
