package io.gallero.sdk.camera

/**
 * Generic callback interface, called on action was executed.
 */
interface ActionCallback {
  /**
   * An action was finished successful.
   */
  fun onSuccess()

  /**
   * An action was finished with failure.
   */
  fun onFailure()
}
