/*
 * Lists treatments in a vertical LinearLayout, one timeline_treatment_list_item row per treatment
 * showing only its description. setItems passes the list to the ListViewBinder subclass, whose
 * createItemView builds each row. The rows set no click listener.
 */
package de.quaneza.mobile.main.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.timeline.Treatment;
import de.quaneza.mobile.support.ListViewBinder;

import java.util.List;

public class TreatmentList extends LinearLayout {

    private final TreatmentAdapter adapter;

    public TreatmentList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        adapter = new TreatmentAdapter(this);
    }

    private static class TreatmentAdapter extends ListViewBinder<Treatment> {

        private TreatmentAdapter(LinearLayout list) {
            super(list);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent, Treatment treatment) {
            // The description text is the only value this code sets on the row; everything else
            // comes from the layout as inflated.
            View itemView = inflater.inflate(R.layout.timeline_treatment_list_item, parent, false);
            ((TextView)itemView.findViewById(R.id.description)).setText(treatment.getDescription());
            return itemView;
        }
    }

    public void setItems(List<Treatment> items) {
        adapter.render(items);
    }
}
