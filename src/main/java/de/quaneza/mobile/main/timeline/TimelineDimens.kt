/*
 * Declares one top-level float constant visible across this package.
 */
package de.quaneza.mobile.main.timeline

const val RATIO = 0.75f
