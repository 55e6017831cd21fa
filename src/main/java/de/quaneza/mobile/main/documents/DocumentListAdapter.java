/*
 * Shows documents in a RecyclerView, grouped by the month string their date formats to, through
 * the hooks of SectionedAdapter. setDocuments stores the payment flag and hands the list to the
 * base class; bindItem then copies that flag onto each holder, fills the row and wires its tap.
 * Each tap passes the document, the bitmap the row's icon shows at that moment, and the ids of
 * every document currently listed. Header rows use documents_list_header and document rows use
 * documents_item.
 */
package de.quaneza.mobile.main.documents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.documents.DocumentItem;
import de.quaneza.mobile.data.documents.DocumentPaymentKt;
import de.quaneza.mobile.data.documents.DocumentWithPaidMark;
import de.quaneza.mobile.dates.DateFormatter;
import de.quaneza.mobile.dates.RelativeDateFormatter;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.main.documents.resolution.ClaimStatusViews;
import de.quaneza.mobile.support.ImageLoader;
import de.quaneza.mobile.support.SectionedAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The documents of the list, in the order given, under a header per month. A tap hands the
 * document, its thumbnail and the ids of all listed documents to the {@link DocumentClickListener}.
 */
public class DocumentListAdapter extends SectionedAdapter<DocumentItem, DocumentListAdapter.DocumentViewHolder> {

  public interface DocumentClickListener {
    void onDocumentClick(DocumentItem document, @Nullable Bitmap img, List<String> filterDocumentsIdList);
  }

  private final DocumentClickListener listener;
  private final DateFormatter sectionFormatter;
  /**
   * Shared with every holder at bind time, so a later setDocuments call with a different flag
   * reaches recycled rows too.
   */
  private boolean supportsPayment = false;

  public DocumentListAdapter(Context context, DocumentClickListener listener) {
    super();
    this.listener = listener;
    this.sectionFormatter = RelativeDateFormatter.Factory.fullMonthYear(ServiceLocator2.provideLanguageSettings(context));
  }

  /**
   * Shows the documents; with supportsPayment, documents that can be paid in the app say so.
   */
  public void setDocuments(List<DocumentItem> documents, boolean supportsPayment) {
    // Stored before setItems so that rows bound for the new list already see the new flag.
    this.supportsPayment = supportsPayment;
    setItems(documents);
  }

  /**
   * Only document rows can be swiped, headers cannot.
   */
  public boolean isSwipeable(int position) {
    // Out-of-range positions, such as -1 for a row no longer in the adapter, return false instead
    // of reaching isItem.
    return position >= 0 && position < getItemCount() && isItem(position);
  }

  @Override
  protected long getItemStableId(DocumentItem value) {
    // The id's hash code serves as the stable id, so a row keeps its identity while the list
    // changes.
    return value.getId().hashCode();
  }

  @Override
  protected String getSectionKey(DocumentItem value) {
    // Documents whose dates give the same month-and-year text share one key, and so one header;
    // Calendar.getInstance() supplies the current time for the relative formatter.
    return sectionFormatter.format(value.getDate(), Calendar.getInstance());
  }

  @Override
  protected int getHeaderLayoutRes() {
    return R.layout.documents_list_header;
  }

  @Override
  protected void bindItem(@NonNull DocumentViewHolder holder, @NonNull DocumentItem item) {
    // The holder may have been created under an earlier flag, so it is refreshed before bind reads
    // it.
    holder.supportsPayment = supportsPayment;
    holder.bind(item);
    // The id list is rebuilt on every bind, so a click reports the list as it stood when that row
    // was last bound.
    holder.bindActions(listener, item, documentIds());
  }

  @Override
  protected DocumentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.documents_item, parent, false);
    return new DocumentViewHolder(itemView, supportsPayment);
  }

  private ArrayList<String> documentIds() {
    ArrayList<String> ids = new ArrayList<>();
    // Entries whose value is not a DocumentItem are skipped, so only document ids are collected,
    // in display order.
    for (Item item : getItemList()) {
      if (item.getValue() instanceof DocumentItem) {
        ids.add(((DocumentItem) item.getValue()).getId());
      }
    }
    return ids;
  }

  /**
   * One document: thumbnail, name (bold while unread), date, claim status, paid mark and, where the
   * payment feature is supported, whether it can be paid in the app.
   */
  public static class DocumentViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final ImageView unreadIndicator;
    private final ImageView paidMark;
    private final TextView title;
    private final TextView date;
    private final TextView claimStatus;
    private final TextView payableLabel;
    private final DateFormatter dateFormatter;
    private boolean supportsPayment;

    public DocumentViewHolder(View itemView, boolean supportsPayment) {
      super(itemView);
      this.supportsPayment = supportsPayment;
      icon = itemView.findViewById(R.id.icon);
      unreadIndicator = itemView.findViewById(R.id.unreadIndicator);
      paidMark = itemView.findViewById(R.id.paidMarkLabel);
      title = itemView.findViewById(R.id.title);
      date = itemView.findViewById(R.id.date);
      claimStatus = itemView.findViewById(R.id.claimStatus);
      payableLabel = itemView.findViewById(R.id.payableLabel);
      dateFormatter = RelativeDateFormatter.Factory.dayShortMonthYear(
        ServiceLocator2.provideLanguageSettings(itemView.getContext()));
    }

    public void bind(DocumentItem document) {
      title.setText(document.getName());
      title.setTypeface(null, document.isRead() ? Typeface.NORMAL : Typeface.BOLD);
      // INVISIBLE rather than GONE keeps the indicator's space, so read and unread titles stay
      // aligned.
      unreadIndicator.setVisibility(document.isRead() ? View.INVISIBLE : View.VISIBLE);
      date.setText(dateFormatter.format(document.getDate(), Calendar.getInstance()));
      ImageLoader.loadImage(icon, R.drawable.ic_document_default, document.getThumbnail());
      ClaimStatusViews.Companion.applyClaimStatus(claimStatus, document.getClaimableInfo());
      claimStatus.setVisibility(document.getClaimableInfo() != null ? View.VISIBLE : View.GONE);
      // All three checks must hold: a document that is not a DocumentWithPaidMark is never shown
      // as paid, whatever hasPaidMark returns.
      boolean paid = document.hasPaidMark()
        && document instanceof DocumentWithPaidMark
        && ((DocumentWithPaidMark) document).isPaidByCustomer();
      paidMark.setVisibility(paid ? View.VISIBLE : View.GONE);
      // A paid document never shows the payable label; with supportsPayment false the label is
      // hidden for every document.
      boolean payable = supportsPayment && !paid && DocumentPaymentKt.isOcrPayable(document);
      payableLabel.setVisibility(payable ? View.VISIBLE : View.GONE);
    }

    public void bindActions(@Nullable DocumentClickListener listener, DocumentItem document, ArrayList<String> documentIds) {
      itemView.setOnClickListener(view -> {
        if (listener != null) {
          // A null listener makes the tap do nothing.
          listener.onDocumentClick(document, thumbnailBitmap(), documentIds);
        }
      });
    }

    @Nullable
    private Bitmap thumbnailBitmap() {
      Drawable drawable = icon.getDrawable();
      // The bitmap is taken from whatever the icon shows at click time; any drawable that is not a
      // BitmapDrawable yields null.
      return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
  }
}
