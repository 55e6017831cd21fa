package io.gallero.sdk.camera

/**
 * Callback interface, called when a preview state is changed.
 */
interface PreviewStateListener {
  /**
   * Called after the camera preview has been started.
   */
  fun onPreviewStarted()

  /**
   * Called before the camera preview is stopped.
   */
  fun onPreviewStopped()
}
