/*
 * Holds a file-private delay constant of one second in milliseconds.
 */
package de.quaneza.mobile.widget

private const val DELAY_MILLIS = 1_000L
