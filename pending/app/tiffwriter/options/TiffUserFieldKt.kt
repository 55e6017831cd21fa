package app.tiffwriter.options

import io.gallero.tiffwriter.model.b_2

/**
 * All three value slots are passed on, and two of them are always null.
 */
fun TiffUserField.toNative(): b_2 = b_2(name, tag, type.toNative(), intValue, doubleValue, stringValue)
