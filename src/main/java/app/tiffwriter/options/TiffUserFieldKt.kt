/*
 * Builds the native user-defined field from the name, tag, mapped type and the three nullable
 * values.
 */
package app.tiffwriter.options

import io.gallero.tiffwriter.model.TIFFWriterUserDefinedField

fun TiffUserField.toNative(): TIFFWriterUserDefinedField = TIFFWriterUserDefinedField(name, tag, type.toNative(), intValue, doubleValue, stringValue)
