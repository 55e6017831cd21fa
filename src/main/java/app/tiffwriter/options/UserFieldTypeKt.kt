/*
 * Looks up the native field type by this type's id.
 */
package app.tiffwriter.options

import io.gallero.tiffwriter.model.TIFFWriterUserDefinedFieldType

fun UserFieldType.toNative(): TIFFWriterUserDefinedFieldType = TIFFWriterUserDefinedFieldType.getByCode(id)
