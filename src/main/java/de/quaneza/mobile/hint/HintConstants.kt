/*
 * Declares a single package-level compile-time integer constant.
 */
package de.quaneza.mobile.hint

const val DEFAULT_LIMIT = 20
