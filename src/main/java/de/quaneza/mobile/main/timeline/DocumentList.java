/*
 * Shows a list of documents inside this LinearLayout and hands row building to a ListViewBinder
 * subclass. setItems first records whether payment is supported and then renders the list. Each
 * row is a documents_item view wrapped in DocumentListAdapter's view holder, bound to its document
 * and given the click listener plus the ids of every document in the binder's items. The payment
 * flag and the listener are read when a row is created, so both must be set before setItems for
 * the new rows to use them.
 */
package de.quaneza.mobile.main.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.documents.DocumentItem;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.main.documents.DocumentListAdapter;
import de.quaneza.mobile.support.ListViewBinder;
import de.quaneza.mobile.dates.DateFormatter;
import de.quaneza.mobile.dates.RelativeDateFormatter;
import de.quaneza.mobile.dates.TodayYesterdayTexts;

import java.util.ArrayList;
import java.util.List;

public class DocumentList extends LinearLayout {

    private DocumentAdapter adapter;

    public DocumentList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        ServiceLocator2.provideLanguageSettings(context);

        adapter = new DocumentAdapter(this,
            RelativeDateFormatter.Factory.relativeDayWithDate(
                new TodayYesterdayTexts(context),
                ServiceLocator2.provideLanguageSettings(context),
                true
            )
        );
    }

    private static class DocumentAdapter extends ListViewBinder<DocumentItem> {
        /**
         * Read in createItemView, so it only affects rows built after it changes.
         * setItemsAndPayment assigns it before calling render so that the new rows see the new
         * value.
         */
        private boolean supportsPayment = false;
        private DocumentListAdapter.DocumentClickListener clickListener;
        private DateFormatter dateFormatter;

        private DocumentAdapter(LinearLayout list, DateFormatter dateFormatter) {
            super(list);
            this.dateFormatter = dateFormatter;
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent, final DocumentItem document) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.documents_item, parent, false);
            final DocumentListAdapter.DocumentViewHolder holder = new DocumentListAdapter.DocumentViewHolder(itemView, supportsPayment);
            // Gathers the ids of all items held by the binder, in list order, so each row's
            // actions get the whole list along with the clicked document. The list is rebuilt for
            // every row.
            final ArrayList<String> parentIds = new ArrayList<>();
            for (DocumentItem item : items) {
                parentIds.add(item.getId());
            }
            holder.bind(document);
            holder.bindActions(clickListener, document, parentIds);

            return holder.itemView;
        }

        public void setItemsAndPayment(List<DocumentItem> items, boolean supportsPayment) {
            this.supportsPayment = supportsPayment;
            render(items);
        }
    }


    public void setItems(List<DocumentItem> items, boolean supportsPayment) {
        adapter.setItemsAndPayment(items, supportsPayment);
    }

    public void setOnDocumentClickListener(DocumentListAdapter.DocumentClickListener listener) {
        // Only rows created after this call get the listener. Rows that already exist keep the
        // value that was passed to bindActions when they were built.
        adapter.clickListener = listener;
    }
}
