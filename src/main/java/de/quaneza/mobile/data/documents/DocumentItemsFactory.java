/*
 * Turns a profile, its documents and a list of to-do document ids into DocumentItems. Each item is
 * wrapped with a paid-by-customer mark and the profile id. The mapper is one shared static
 * Function, shaped for flatMap over a combined stream, and the instance getter returns that same
 * object.
 */
package de.quaneza.mobile.data.documents;

import de.quaneza.mobile.data.profile.Profile;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import kotlin.Triple;

public class DocumentItemsFactory {

    public static Function<? super Triple<Profile, List<Document>, List<String>>, ? extends ObservableSource<List<DocumentItem>>> documentItemsMapper =
            triple -> {

                Profile profile = triple.getFirst();
                List<Document> documents = triple.getSecond();
                List<String> todoDocumentIds = triple.getThird();

                List<DocumentItem> docs = new ArrayList<>();
                CustomerPaidInvoiceFilter filter = CustomerPaidInvoiceFilter.instance;
                for (Document doc : documents) {
                    // Freemium profiles never get the mark. For every other profile,
                    // CustomerPaidInvoiceFilter decides.
                    boolean isPaidByCustomer = !profile.isFreemium() && filter.isCustomerPaidInvoice(doc);
                    // if todo filter is defined then filter it from documents
                    if ((todoDocumentIds.isEmpty()) ||
                            todoDocumentIds.contains(doc.getId())) {
                        // An empty to-do list keeps every document. Otherwise only listed ids are
                        // kept: ids [a] over documents a and b yield one item.
                        docs.add(new DocumentWithPaidMark(doc, isPaidByCustomer, profile.getId()));
                    }
                }

                // Emits the whole filtered list as one item, in document order.
                return Observable.fromIterable(docs).toList().toObservable();
            };

    public Function<? super Triple<Profile, List<Document>, List<String>>, ? extends ObservableSource<List<DocumentItem>>> getDocumentItemsMapper () {
        return documentItemsMapper;
    }

}
