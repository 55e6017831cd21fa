package de.quaneza.mobile.data.util.logging

/**
 * If we have a list, join it by commas, otherwise return null.
 */
fun List<*>?.joinOrNull(): String? = this?.joinToString(",")
