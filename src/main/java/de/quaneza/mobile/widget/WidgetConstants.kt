/*
 * Holds a default limit of 100 that can only be seen inside this file.
 */
package de.quaneza.mobile.widget

private const val DEFAULT_LIMIT = 100
