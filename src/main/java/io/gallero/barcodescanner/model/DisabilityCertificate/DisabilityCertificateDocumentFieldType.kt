package io.gallero.barcodescanner.model.DisabilityCertificate

/**
 * Field types of the parsed document, read back by name (valueOf) from parcels.
 */
enum class DisabilityCertificateDocumentFieldType
