/*
 * Divisor that turns integer cent amounts into whole units for Money.
 */
package de.quaneza.mobile.data.common

const val PERCENT_VALUE = 100.0
