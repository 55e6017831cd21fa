package io.gallero.sdk.camera

/**
 * Determines how the image preview will be displayed.
 */
enum class PreviewMode {

  /**
   * The image will be fully visible and letterboxed.
   */
  FIT_IN,

  /**
   * The preview fully fills the display size.
   */
  FILL_IN
}
