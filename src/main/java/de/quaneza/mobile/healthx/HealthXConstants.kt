package de.quaneza.mobile.healthx

/**
 * Constant values for Health X
 */
private const val FADE_SCALE = 0.75f
