/*
 * Reads the serializable stored under key and casts it to the caller's T; it gives null when the
 * key is absent.
 */
package de.quaneza.mobile.deeplinks.util

import android.os.Bundle

infix fun <T> Bundle.getSerializableValue(key: String): T? = getSerializable(key) as? T
