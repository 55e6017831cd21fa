/*
 * Extends the sectioned adapter so that setItems animates changes instead of rebinding every row.
 * The new row list is built with the same sorting and header rows, DiffUtil compares it with the
 * current rows, and then the backing list is swapped and the computed updates are dispatched. The
 * two comparators decide identity and content equality for value rows, where compare returning 0
 * means equal. Header rows are compared by Item.equals, that is, by section key.
 */
package de.quaneza.mobile.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.List;

public abstract class DiffingAdapter<T, VH extends RecyclerView.ViewHolder> extends SectionedAdapter<T, VH> {
  /**
   * May be null; then no two value rows count as the same item.
   */
  private final Comparator<T> areItemsTheSame;
  private final Comparator<T> areContentsTheSame;

  public DiffingAdapter(@Nullable final Comparator<T> comparator, final boolean reverse, @Nullable Comparator<T> areItemsTheSame, @Nullable Comparator<T> areContentsTheSame) {
    super(comparator, reverse);

    this.areItemsTheSame = areItemsTheSame;
    this.areContentsTheSame = areContentsTheSame;
  }

  @Override
  public void setItems(@NonNull final List<T> items) {
    final List<Item> temp = buildItems(items);
    final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
      // A header paired with a value row never matches, because Item.equals also compares the
      // type.
      private boolean compareItems(Comparator<T> comparator, Item oldItem, Item newItem) {
        if (oldItem.type != HEADER_TYPE && newItem.type != HEADER_TYPE) {
          final Object value = oldItem.value;
          final Object value2 = newItem.value;
          return comparator != null && comparator.compare((T) value, (T) value2) == 0;
        } else {
          return oldItem.equals(newItem);
        }
      }

      @Override
      public int getOldListSize() {
        return getItemCount();
      }

      @Override
      public int getNewListSize() {
        return temp.size();
      }

      @Override
      public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        final Item oldItem = getItemWrapper(oldItemPosition);
        final Item newItem = temp.get(getNewListSize() - 1 - newItemPosition);
        return compareItems(DiffingAdapter.this.areItemsTheSame, oldItem, newItem);
      }

      @Override
      public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        final Item oldItem = getItemWrapper(oldItemPosition);
        final Item newItem = temp.get(getNewListSize() - 1 - newItemPosition);
        return compareItems(DiffingAdapter.this.areContentsTheSame, oldItem, newItem);
      }
    }, false);

    // The backing list must already hold the new rows when dispatchUpdatesTo triggers the adapter
    // notifications.
    getItemList().clear();
    getItemList().addAll(temp);
    result.dispatchUpdatesTo(this);
  }
}
