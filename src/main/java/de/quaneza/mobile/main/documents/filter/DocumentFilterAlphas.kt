/*
 * Opacity values for enabled and dimmed filter entries, private to this file.
 */
package de.quaneza.mobile.main.documents.filter

private const val ENABLED_ALPHA  = 1f
private const val DISABLED_ALPHA = 0.5f
