/*
 * Holds a file-private zero float constant named for offsets.
 */
package de.quaneza.mobile.widget

private const val ZERO_OFFSET = 0F
