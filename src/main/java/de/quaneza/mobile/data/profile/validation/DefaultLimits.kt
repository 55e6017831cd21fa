/*
 * Holds a package-wide minimum length constant of eight.
 */
package de.quaneza.mobile.data.profile.validation

const val MIN_LENGTH = 8
