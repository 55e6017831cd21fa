/*
 * Declares a 1024-byte buffer size visible only inside this file.
 */
package de.quaneza.scanlib.imaging

private const val BUFFER_SIZE = 1024
