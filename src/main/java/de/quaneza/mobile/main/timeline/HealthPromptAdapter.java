/*
 * Shows health prompts as cards in a RecyclerView and supports dismiss with a timed undo.
 * setHealthPrompts replaces the list and redraws everything. The holder's bind paints a gradient
 * from the style or category colors, shows an optional image and link button, and hides the card
 * while the prompt is marked dismissed. Tapping dismiss marks the prompt in dismissedPrompts,
 * redraws, and posts a delayed callback. Tapping the undo area within that window removes the
 * callback and clears the mark. If nobody taps it, the callback logs a close event and passes the
 * prompt id to the dismiss listener.
 */
package de.quaneza.mobile.main.timeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.quaneza.mobile.R;
import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.analytics.events.HealthPromptCloseEvent;
import de.quaneza.mobile.analytics.events.HealthPromptCtaEvent;
import de.quaneza.mobile.data.healthprompt.HealthPrompt;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.support.ColorUtils;
import de.quaneza.mobile.support.ImageLoader;
import de.quaneza.mobile.support.Navigator;
import de.quaneza.mobile.widget.CircularImageProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthPromptAdapter extends RecyclerView.Adapter<HealthPromptAdapter.HealthPromptViewHolder> {

    /**
     * Length of the undo window in milliseconds. It times both the delayed callback and the undo
     * progress animation, so the two end together.
     */
    private static final int UNDO_DELAY_MS = 2000;

    private List<HealthPrompt> prompts = new ArrayList<>();
    /**
     * Dismissal marks keyed by prompt id; a missing entry counts as not dismissed.
     * setHealthPrompts never touches this map, so a mark outlives a list refresh that keeps the
     * same id.
     */
    private Map<String, Boolean> dismissedPrompts = new HashMap<>();

    private TimelineSelectionListener dismissListener;


    public HealthPromptAdapter(TimelineSelectionListener healthPromptDismissListener) {
        dismissListener = healthPromptDismissListener;
        setHasStableIds(true);
    }

    /**
     * Trims the style's primary color before parsing, so " #3366FF " reads as #3366FF. A missing
     * style, a missing color or a value that fails to parse (the failure is logged) falls back to
     * the category color.
     */
    private int getPrimaryColor(Context context, @NonNull HealthPrompt healthPrompt) {
        HealthPrompt.Style style = healthPrompt.getStyle();
        if (style != null && style.getPrimaryColor() != null) {
            try {
                return Color.parseColor(style.getPrimaryColor().trim());
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

        return TimelineCategoryResources.getCategoryColor(context, healthPrompt.getDisplayCategory());
    }

    /**
     * Parses the secondary color the same way. Without a usable secondary color, it darkens
     * whatever getPrimaryColor returns, so the gradient still gets a second color derived from the
     * first.
     */
    private int getSecondaryColor(Context context, @NonNull HealthPrompt healthPrompt) {
        HealthPrompt.Style style = healthPrompt.getStyle();
        if (style != null && style.getSecondaryColor() != null) {
            try {
                return Color.parseColor(style.getSecondaryColor().trim());
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

        return ColorUtils.darken(getPrimaryColor(context, healthPrompt));
    }

    private boolean isDismissed(HealthPrompt prompt) {
        Boolean isDismissed = dismissedPrompts.get(prompt.getId());
        return isDismissed == null ? false : isDismissed;
    }

    private void setDismissed(HealthPrompt prompt, boolean isDismissed) {
        dismissedPrompts.put(prompt.getId(), isDismissed);
    }

    @Override
    public void onBindViewHolder(@NonNull HealthPromptViewHolder viewHolder, int position) {
        viewHolder.bind(prompts.get(position));
    }

    @Override
    @NonNull
    public HealthPromptViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View layout = inflater.inflate(R.layout.timeline_health_prompt_item, viewGroup, false);
        return new HealthPromptViewHolder(layout);
    }

    public void setHealthPrompts(List<HealthPrompt> healthPrompts) {
        prompts.clear();
        prompts.addAll(healthPrompts);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return prompts.size(); }

    @Override
    public long getItemId(int position) {
        // Requires every prompt to have a non-null id, because hashCode is called on it.
        return prompts.get(position).getId().hashCode();
    }


    class HealthPromptViewHolder extends RecyclerView.ViewHolder {
        private final View undoContainer;
        private final View healthPromptContainer;
        private final View dismissButton;
        private final View healthPromptLayout;
        private final TextView actionButton;
        private final ImageView actionButtonArrow;
        private final ImageView rightImage;
        private final TextView messageText;
        private final CircularImageProgress undoProgress;

        public HealthPromptViewHolder(View itemView) {
            super(itemView);
            undoContainer = itemView.findViewById(R.id.undo_container);
            healthPromptContainer = itemView.findViewById(R.id.health_prompt_container);
            dismissButton = itemView.findViewById(R.id.dismiss_button);
            healthPromptLayout = itemView.findViewById(R.id.health_prompt_cl);
            actionButton = itemView.findViewById(R.id.action_button);
            actionButtonArrow = itemView.findViewById(R.id.action_button_arrow);
            rightImage = itemView.findViewById(R.id.rightImage);
            messageText = itemView.findViewById(R.id.message);
            undoProgress = itemView.findViewById(R.id.undo_progress);

            // The prompt is looked up by adapter position at click time, so the listener stays
            // correct after this holder is rebound to another prompt.
            dismissButton.setOnClickListener(view -> startUndo(view));
        }

        /**
         * Called when the undo period has elapsed without being cancelled.
         */
        private void onUndoExpired(HealthPrompt prompt) {
            // Does nothing if the user undid the dismissal in the meantime (the mark is false) or
            // if the prompt has no id to report.
            if (!isDismissed(prompt) || prompt.getId() == null)
                return;

            AnalyticsTracker.getInstance(itemView.getContext()).logEvent(
                new HealthPromptCloseEvent(prompt));
            // Drops the entry before notifying the listener, so no mark stays behind for this id.
            dismissedPrompts.remove(prompt.getId());
            dismissListener.onSelected(prompt.getId());
        }

        /**
         * Cancel the {@code #onUndoExpired} call.
         */
        private void cancelUndo(Handler handler, Runnable cb, HealthPrompt prompt, View view) {
            // Acts only while the holder still has an adapter position; getAdapterPosition returns
            // a negative value otherwise.
            int position = getAdapterPosition();
            if (position < 0) return;

            // Removing this exact runnable stops onUndoExpired for this prompt. Clearing the mark
            // and redrawing lets bind show the card again and fill the progress.
            handler.removeCallbacks(cb);
            setDismissed(prompt, false);
            notifyDataSetChanged();
        }

        private void startUndo(View view) {
            int position = getAdapterPosition();
            if (position < 0) return;

            // The prompt is captured here, so the delayed callback acts on this prompt even if the
            // holder is later rebound to a different one.
            HealthPrompt prompt = prompts.get(position);
            setDismissed(prompt, true);
            // The redraw calls bind, which hides the card and starts the undo progress from 0.
            notifyDataSetChanged();

            // A Handler created without a looper uses the current thread's looper. Because this
            // runs from a click, the callback runs on the UI thread.
            Handler handler = new Handler();
            Runnable cb = () -> onUndoExpired(prompt);

            handler.postDelayed(cb, UNDO_DELAY_MS);
            // Replaces any earlier undo listener on this holder, so a tap cancels this dismissal's
            // own handler and runnable.
            undoContainer.setOnClickListener(v -> cancelUndo(handler, cb, prompt, v) );
        }

        public void bind(HealthPrompt healthPrompt) {
            Context context = itemView.getContext();

            int primaryColor = getPrimaryColor(context, healthPrompt);
            int secondaryColor = getSecondaryColor(context, healthPrompt);
            GradientDrawable gradient;

            gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] { primaryColor, secondaryColor });

            healthPromptLayout.setBackground(gradient);
            // Permanent prompts keep the button's space in the layout, but the button is hidden
            // and disabled.
            dismissButton.setVisibility(healthPrompt.isPermanent() ? View.INVISIBLE : View.VISIBLE);
            dismissButton.setEnabled(! healthPrompt.isPermanent());

            HealthPrompt.Style style = healthPrompt.getStyle();
            if (style != null) {
                if (!TextUtils.isEmpty(style.getImage())) {
                    rightImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(rightImage, style.getImage());
                }
                else {
                    rightImage.setVisibility(View.GONE);
                }
            }
            else {
                rightImage.setVisibility(View.GONE);
            }

            messageText.setText(healthPrompt.getMessage());

            HealthPrompt.Link link = healthPrompt.getLink();
            actionButton.setVisibility(link == null ? View.GONE : View.VISIBLE);
            actionButtonArrow.setVisibility(link == null ? View.GONE : View.VISIBLE);
            actionButton.setText(link == null ? null : link.getTitle());

            if (link != null) {
                // The whole card acts as the call to action: a tap logs a CTA event and opens the
                // link URL.
                healthPromptContainer.setOnClickListener( view -> {
                    AnalyticsTracker.getInstance(view.getContext()).logEvent(new HealthPromptCtaEvent(healthPrompt));
                    Navigator.openUrl(view.getContext(), link.getUrl());
                });
            }
            else {
                // Holders are reused. Clearing the foreground and listener makes a card without a
                // link show no click feedback and ignore taps, even if an earlier prompt with a
                // link wired this holder.
                healthPromptContainer.setForeground(null);
                healthPromptContainer.setOnClickListener(null);
            }

            healthPromptContainer.setVisibility(isDismissed(healthPrompt) ? View.INVISIBLE : View.VISIBLE);

            if (isDismissed(healthPrompt)) {
                healthPromptContainer.setVisibility(View.INVISIBLE);
                // Starts the 0-to-1 progress only when it is not already running. Redraws that
                // happen during the undo window therefore don't restart it.
                if (!undoProgress.isAnimating())
                    undoProgress.setProgress(0, 1, UNDO_DELAY_MS);
            }
            else {
                healthPromptContainer.setVisibility(View.VISIBLE);
                // Not dismissed: the progress fills completely within 200 ms.
                undoProgress.setProgress(1, 1, 200);
            }
        }
    }
}
