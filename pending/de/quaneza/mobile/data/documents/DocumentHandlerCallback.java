package de.quaneza.mobile.data.documents;

import k.c.x0.o_2;

import kotlin.t0;

/**
 * Hands each document with the stored handler to DocumentsInteractor.handleDocument, then passes
 * it on unchanged.
 */
public final class DocumentHandlerCallback implements o_2 {

    public final t0 handler;

    public DocumentHandlerCallback(t0 handler) {
        this.handler = handler;
    }

    @Override
    public final Object b(Object p1) throws Exception {
        t0 handler = this.handler;
        Document document = (Document) p1;
        DocumentsInteractor.handleDocument(handler, document);
        return document;
    }

}
