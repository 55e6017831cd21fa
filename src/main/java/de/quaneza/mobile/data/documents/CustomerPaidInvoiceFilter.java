/*
 * Decides whether a document counts as a customer-paid invoice. The document must carry a
 * paid-by-customer mark and belong to one of three invoice categories held by a single shared
 * instance.
 */
package de.quaneza.mobile.data.documents;

import java.util.Arrays;
import java.util.List;

public class CustomerPaidInvoiceFilter {

    public static CustomerPaidInvoiceFilter instance = new CustomerPaidInvoiceFilter();

    private List<String> customerPaidCategories = Arrays.asList(
            DocumentCategory.SPECIALIST_INVOICE.getCategory(),
            DocumentCategory.OTHER_INVOICE.getCategory(),
            DocumentCategory.FROM_CUSTOMER.getCategory());

    private CustomerPaidInvoiceFilter() {
    }

    public boolean isCustomerPaidInvoice(Document doc) {
        // Only a null mark rejects. A non-null mark passes whatever its value, and the category
        // then decides.
        if (doc.isMarkedPaidByCustomer() == null) {
            return false;
        }
        String categoryId = doc.getCategoryId();

        return customerPaidCategories.contains(categoryId);
    }
}
