package de.quaneza.mobile.data.util.testing

/**
 * Marks a declaration that tests replace or extend.
 */
annotation class OpenForTesting
