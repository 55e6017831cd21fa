package io.gallero.textorientation.model

/**
 * The orientation of the text on an image, as the text orientation recognizer reports it.
 */
enum class TextOrientation {
    TEXT_ORIENTATION_NOTRECOGNIZED,
    TEXT_ORIENTATION_NORMAL,
    TEXT_ORIENTATION_ROTATED90,
    TEXT_ORIENTATION_ROTATED180,
    TEXT_ORIENTATION_ROTATED270,
    TEXT_ORIENTATION_LOWCONFIDENCE
}
