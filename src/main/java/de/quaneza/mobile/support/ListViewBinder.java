package de.quaneza.mobile.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a {@link LinearLayout} with one view per item, like a small adapter without recycling: each
 * {@link #render(List)} removes the layout's views and creates one for each item, in list order.
 */
public abstract class ListViewBinder<T> {

    protected final LinearLayout container;

    /** The items last rendered, in the order of the container's children. */
    protected List<T> items = new ArrayList<>();

    public ListViewBinder(@NonNull LinearLayout container) {
        this.container = container;
    }

    public void render(List<T> items) {
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (T item : this.items) {
            container.addView(createItemView(inflater, container, item));
        }
    }

    /**
     * Creates the view of one item, not yet attached to {@code parent}.
     */
    protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent, T item);
}
