package app.camera.contour

/**
 * Empty class without members.
 */
class ContourDetectorMarker
