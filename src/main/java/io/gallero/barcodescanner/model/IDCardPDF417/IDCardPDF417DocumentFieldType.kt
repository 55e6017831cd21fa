package io.gallero.barcodescanner.model.IDCardPDF417

/**
 * Field types of the parsed document, read back by name (valueOf) from parcels.
 */
enum class IDCardPDF417DocumentFieldType
