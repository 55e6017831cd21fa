/*
 * A BottomSheetDialog that logs an analytics event each time it is shown. Subclasses supply the
 * event by overriding getTrackingEvent; the default null means show() logs nothing.
 */
package de.quaneza.mobile.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.analytics.events.AnalyticsEvent;

public class TrackedBottomSheetDialog extends BottomSheetDialog {

    protected AnalyticsTracker tracker;

    public TrackedBottomSheetDialog(@NonNull Context context) {
        super(context);
        tracker = AnalyticsTracker.getInstance(getContext());

    }

    @Override
    public void show() {
        super.show();
        // The event is requested after super.show() on every call, so each display can log its own
        // event.
        AnalyticsEvent event = getTrackingEvent();
        if (event != null) {
            tracker.logEvent(event);
        }
    }

    @Nullable
    protected AnalyticsEvent getTrackingEvent() {
        return null;
    }
}
