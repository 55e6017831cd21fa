package de.quaneza.mobile.data.documents;

import de.quaneza.mobile.data.profile.Profile;

import java.util.ArrayList;
import java.util.List;

import k.c.b0;
import k.c.g0;
import k.c.x0.o_2;

import kotlin.n1;

public class DocumentItemsFactory {

    public static o_2<? super n1<Profile, List<Document>, List<String>>, ? extends g0<List<DocumentItem>>> documentItemsMapper =
            triple -> {

                Profile profile = triple.f();
                List<Document> documents = triple.g();
                List<String> todoDocumentIds = triple.h();

                List<DocumentItem> docs = new ArrayList<>();
                CustomerPaidInvoiceFilter filter = CustomerPaidInvoiceFilter.instance;
                for (Document doc : documents) {
                    // Freemium profiles never get the paid mark, whatever the filter says.
                    boolean isPaidByCustomer = !profile.isFreemium() && filter.isCustomerPaidInvoice(doc);
                    // if todo filter is defined then filter it from documents
                    if ((todoDocumentIds.isEmpty()) ||
                            todoDocumentIds.contains(doc.getId())) {
                        docs.add(new DocumentWithPaidMark(doc, isPaidByCustomer, profile.getId()));
                    }
                }

                return b0.R2(docs).a7().x1();
            };

    public o_2<? super n1<Profile, List<Document>, List<String>>, ? extends g0<List<DocumentItem>>> getDocumentItemsMapper () {
        return documentItemsMapper;
    }

}
