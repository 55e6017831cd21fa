package de.quaneza.data.common

/** What the host app tells the scan screens about the document being scanned. */
interface IDocumentMetadata {
    val documentName: String
}

interface IDocumentMetadataProvider {
    val documentMetadata: IDocumentMetadata
}
