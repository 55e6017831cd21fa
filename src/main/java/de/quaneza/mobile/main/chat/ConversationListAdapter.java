/*
 * Binds conversations to list rows and reports row taps to a listener. The ordering comparator
 * goes to the base SectionedAdapter, and this subclass supplies stable ids, a null section key and
 * the row view holder. Each holder's bind turns the last message into preview text, shows either
 * the date or a typing label, and tints the date by read state. The anonymous flag hides the
 * preview line.
 */
package de.quaneza.mobile.main.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.chat.Conversation;
import de.quaneza.mobile.data.chat.Message;
import de.quaneza.mobile.data.chat.MessageType;
import de.quaneza.mobile.support.SectionedAdapter;
import de.quaneza.mobile.dates.TieredDateFormatter;
import de.quaneza.mobile.deeplinks.util.ContextKt;
import de.quaneza.mobile.widget.DrawableTextView;

import java.util.Calendar;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class ConversationListAdapter extends SectionedAdapter<Conversation, ConversationListAdapter.ConversationViewHolder> {
    private OnConversationClickListener listener;
    private TieredDateFormatter dateFormatter;
    private int mutedTextColor;
    private int accentColor;
    /**
     * Read at bind time; when true, message previews are hidden.
     */
    private boolean anonymous;

    public ConversationListAdapter(Context context, OnConversationClickListener listener) {
        // Open conversations first, then newest first
        this(context, listener, (lhs, rhs) -> {
            if (lhs.isClosed() != rhs.isClosed()) {
                // Only reached when exactly one side is closed. With lhs open and rhs closed this
                // gives 0 - 1 = -1, so lhs sorts first; the reverse case gives 1.
                return (!rhs.isClosed() ? 1 : 0) - (!lhs.isClosed() ? 1 : 0);
            } else {
                // The arguments are swapped against natural order, so later dates sort earlier.
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });
    }

    public ConversationListAdapter(Context context, OnConversationClickListener listener, @Nullable Comparator<Conversation> comparator) {
        super(comparator);
        this.listener = listener;
        this.dateFormatter = new TieredDateFormatter(context);
        // Both colors are resolved from the theme once here and reused for every bind.
        this.mutedTextColor = ContextKt.getThemeColor(context, android.R.attr.textColorTertiary);
        this.accentColor = ContextKt.getThemeColor(context, R.attr.colorPrimary);
    }

    @Override
    protected long getItemStableId(Conversation item) {
        // Derived from the id's hash code, so stable ids range only over int values.
        return item.getId().hashCode();
    }

    @Override
    protected String getSectionKey(Conversation item) {
        // Every item gets a null key; how that is treated is decided by the base adapter.
        return null;
    }

    @Override
    protected void bindItem(@NotNull ConversationViewHolder holder, @NotNull Conversation item) {
        holder.bind(item);
    }

    @Override
    protected ConversationViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_master_item, parent, false);
        return new ConversationViewHolder(view);
    }

    /**
     * Sets the flag only, so rows already bound keep their preview visibility until they are bound
     * again.
     */
    void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private final ImageView unreadIndicator;
        private final TextView partnerView;
        private final TextView dateView;
        private final DrawableTextView lastMessageView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            unreadIndicator = itemView.findViewById(R.id.unreadIndicator);
            partnerView = itemView.findViewById(R.id.partner);
            dateView = itemView.findViewById(R.id.date);
            lastMessageView = itemView.findViewById(R.id.lastMessage);
        }

        private void onItemClick(Conversation conversation, View view) {
            listener.onConversationClick(conversation);
        }

        private void bind(Conversation conversation) {
            // Assumes every conversation has a last message; a null here would throw on
            // getContent.
            Message message = conversation.getLastMessage();
            String lastMessageText = message.getContent();
            // Document messages get the attachment icon and keep their raw content. Every other
            // type clears the icon, which a reused holder may still be showing.
            if (message.getType() == MessageType.DOCUMENT) {
                lastMessageView.setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(R.drawable.ic_small_attachment, 0, 0, 0);
            } else {
                lastMessageView.setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(0, 0, 0, 0);
                // A voucher link is shown as the localized label plus the extracted code, and a
                // review link as a fixed title; any other text stays as it is.
                if (ChatMessageLinks.isVoucherLink(lastMessageText)) {
                    lastMessageText = itemView.getContext().getString(R.string.Chat_VideoConsultationVoucherCode) + ' ' + ChatMessageLinks.extractVoucherCode(lastMessageText);
                } else if (ChatMessageLinks.isTrustpilotReviewLink(lastMessageText)) {
                    lastMessageText = itemView.getContext().getString(R.string.Chat_Trustpilot_Title);
                }
            }
            // The dot also appears for read conversations that still await a rating.
            boolean showUnreadIndicator = !conversation.isRead() || conversation.isRatingPending();
            unreadIndicator.setVisibility(showUnreadIndicator ? View.VISIBLE : View.GONE);
            // While the partner types, the date is replaced by the typing string formatted with an
            // empty argument; otherwise the date is formatted relative to the current time.
            String dateString = conversation.isPartnerTyping() ? itemView.getContext().getString(R.string.Chat_Typing, "") : dateFormatter.format(conversation.getDate(), Calendar.getInstance());
            lastMessageView.setVisibility(anonymous ? View.GONE : View.VISIBLE);
            // Conversations without a partner name show the new-conversation title.
            String partnerNameString = conversation.getPartnerName() == null ? itemView.getContext().getString(R.string.Chat_NewConversationTitle) : conversation.getPartnerName();
            partnerView.setText(partnerNameString);
            lastMessageView.setText(lastMessageText);
            dateView.setText(dateString);
            // The tint follows only the read flag, so a pending rating shows the dot but keeps the
            // muted date color.
            if (!conversation.isRead()) {
                dateView.setTextColor(accentColor);
            } else {
                dateView.setTextColor(mutedTextColor);
            }
            // The listener is reset on every bind, so a reused row reports the conversation it now
            // shows.
            itemView.setOnClickListener(view -> onItemClick(conversation, view));
        }
    }
}
