/*
 * Adapts DocumentsInteractor.onDocumentRead into an RxJava Function. Each Document that passes
 * through is reported with the stored documentId, then returned unchanged as the mapped value.
 */
package de.quaneza.mobile.data.documents;

import io.reactivex.functions.Function;

public final class DocumentIdCallback implements Function {

    public final String documentId;

    public DocumentIdCallback(String documentId) {
        this.documentId = documentId;
    }

    @Override
    public final Object apply(Object p1) throws Exception {
        String documentId = this.documentId;
        Document document = (Document) p1;
        DocumentsInteractor.onDocumentRead(documentId, document);
        return document;
    }

}
