/*
 * Lists medications as simple text rows in a vertical LinearLayout. setItems passes the list to
 * the ListViewBinder subclass, whose createItemView builds each row from a medication's title and
 * makes the row open that medication's link when tapped.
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
import de.quaneza.mobile.data.timeline.Medication;
import de.quaneza.mobile.support.ListViewBinder;
import de.quaneza.mobile.support.Navigator;

import java.util.List;

public class MedicationList extends LinearLayout {

    private final MedicationAdapter adapter;

    public MedicationList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        adapter = new MedicationAdapter(this);
    }

    private static class MedicationAdapter extends ListViewBinder<Medication> {

        private MedicationAdapter(LinearLayout list) {
            super(list);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent, final Medication medication) {
            View itemView = inflater.inflate(R.layout.simple_list_item, parent, false);

            ((TextView) itemView.findViewById(R.id.text)).setText(medication.getTitle());
            // The medication is captured per row, so each tap opens the link of that row's
            // medication.
            itemView.setOnClickListener(v -> Navigator.openUrl(v.getContext(), medication.getLink()));
            return itemView;
        }
    }

    public void setItems(List<Medication> items) {
        adapter.render(items);
    }
}
