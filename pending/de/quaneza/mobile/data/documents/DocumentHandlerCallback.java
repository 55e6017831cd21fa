/*
 * Adapts DocumentsInteractor.handleDocument into an RxJava Function. Each Document that passes
 * through is handed to it together with the stored Pair, then emitted unchanged.
 */
package de.quaneza.mobile.data.documents;

import io.reactivex.functions.Function;

import kotlin.Pair;

public final class DocumentHandlerCallback implements Function {

    public final Pair handler;

    public DocumentHandlerCallback(Pair handler) {
        this.handler = handler;
    }

    @Override
    public final Object apply(Object p1) throws Exception {
        Pair handler = this.handler;
        // A value that is not a Document fails here with ClassCastException.
        Document document = (Document) p1;
        DocumentsInteractor.handleDocument(handler, document);
        return document;
    }

}
