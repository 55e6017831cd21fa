package io.gallero.sdk.camera

/**
 * Describes which camera/facing should be used.
 */
enum class CameraFacing {
  BACK,
  FRONT,
  /**
   * ScanCameraView treats this as front-facing, the same as FRONT.
   */
  FRONT_MIRRORED
}
