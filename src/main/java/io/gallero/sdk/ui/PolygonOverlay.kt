package io.gallero.sdk.ui

/**
 * Marks a view drawn over the camera preview (polygons, word boxes); the camera view finds its
 * overlays by this type.
 */
interface PolygonOverlay
