/*
 * Declares two file-private constants: a zero default translation and an animation duration of
 * 200.
 */
package de.quaneza.mobile.widget.behavior

private const val DEFAULT_TRANSLATION = 0f
private const val ANIMATION_DURATION = 200L
