/*
 * Base RecyclerView adapter that shows values of type T grouped under section headers. buildItems
 * sorts a copy of the input with the optional comparator. It then inserts a header row holding the
 * section key before each run of values whose key differs from the previous value's key. The
 * resulting flat list of Item wrappers backs every position lookup. When reverse is set, the
 * comparator (if any) is reversed and positions are read from the end of the list. Subclasses
 * supply item view holders, binding, stable ids and section keys; headers are inflated and bound
 * here.
 */
package de.quaneza.mobile.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.quaneza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class SectionedAdapter<T, VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Sentinel view type for header rows. Types returned by getItemType must differ from it, or
   * value rows would get header holders.
   */
  public final static int HEADER_TYPE = -832567834;
  protected final static int ITEM_TYPE = 0;

  private Comparator<T> comparator;
  private final boolean reverse;
  /**
   * Flat row list in sorted order, with headers and values interleaved; subclasses reach it
   * through getItemList.
   */
  protected List<Item> items = new ArrayList<>();

  public SectionedAdapter() {
    this(null, false);
  }
  public SectionedAdapter(@Nullable final Comparator<T> comparator) {
    this(comparator, false);
  }
  public SectionedAdapter(@Nullable final Comparator<T> comparator, final boolean reverse) {
    if (comparator != null) {
      this.comparator = reverse ? Collections.reverseOrder(comparator) : comparator;
    }
    this.reverse = reverse;
    // Ids come from getItemId: the key's hashCode for headers and getItemStableId for values.
    setHasStableIds(true);
  }

  @NotNull
  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(@NotNull final ViewGroup parent, final int viewType) {
    if (viewType == HEADER_TYPE) {
      final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      @LayoutRes final int resId = getHeaderLayoutRes();
      final View view = inflater.inflate(resId, parent, false);
      return new HeaderViewHolder(view);
    } else {
      return createItemViewHolder(parent, viewType);
    }
  }

  @Override
  public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
    // Holders that implement Action have run() called when they are recycled.
    if (holder instanceof Action) {
      ((Action) holder).run();
    }
  }

  protected abstract long getItemStableId(T value);
  protected abstract String getSectionKey(T value);
  protected abstract void bindItem(@NonNull VH holder, @NonNull T item);
  protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

  protected int getItemType(@NonNull T item) {
    return ITEM_TYPE;
  }

  @LayoutRes
  protected int getHeaderLayoutRes() {
    return R.layout.list_header;
  }

  protected final List<Item> buildItems(@NonNull final List<T> source) {
    final List<Item> result = new ArrayList<>();

    // Sorting a copy leaves the caller's list untouched.
    final List<T> temp = new ArrayList<>(source);
    if (comparator != null) {
      Collections.sort(temp, comparator);
    }

    String previousSectionKey = null;
    for (T item : temp) {
      final String currentSectionKey = getSectionKey(item);

      // Values with a null key get no header. A null key also resets the run, so keys A, null, A
      // produce a header A, the value, the null-key value, then a second header A and its value.
      if (currentSectionKey != null) {
        if (previousSectionKey == null || !previousSectionKey.equals(currentSectionKey)) {
          // found new section
          result.add(new Item(currentSectionKey, HEADER_TYPE));
        }
      }

      result.add(new Item(item, ITEM_TYPE));
      previousSectionKey = currentSectionKey;
    }

    return result;
  }

  public boolean isItem(final int index) {
    // -1 is RecyclerView.NO_POSITION; other out-of-range indexes throw from the list lookup.
    if (index == -1) return false;
    Item wrapper = getItemWrapper(index);
    return wrapper.type == ITEM_TYPE;
  }

  public void clearItems() {
    getItemList().clear();
    notifyDataSetChanged();
  }

  public T getItem(final int index) {
    return (T) getItemWrapper(index).value;
  }

  protected Item getItemWrapper(final int index) {
    if (reverse) {
      // Example with 5 rows and reverse set: index 0 reads row 4, and index 4 reads row 0.
      return getItemList().get(getItemCount() - 1 - index);
    } else {
      return getItemList().get(index);
    }
  }

  protected List<Item> getItemList() {
    return items;
  }

  /**
   * Returns the header text for header rows and the value's own key for value rows, so any row
   * yields the title of its section.
   */
  protected String getSectionTitle(int index) {
    final Item wrapper = getItemWrapper(index);

    final Object value = wrapper.value;
    final int type = wrapper.type;
    if (type == HEADER_TYPE) {
      return (String) value;
    } else {
      final T item = (T) value;
      return getSectionKey(item);
    }
  }

  public void setItems(@NonNull final List<T> items) {
    this.items.clear();
    this.items = buildItems(items);
    notifyDataSetChanged();
  }

  @Override
  public final int getItemCount() {
    return getItemList().size();
  }

  @Override
  public final long getItemId(final int position) {
    Item itemWrapper = getItemWrapper(position);
    if (itemWrapper.type == HEADER_TYPE) {
      // Header ids are the key's hashCode widened to long.
      return itemWrapper.value.hashCode();
    } else {
      final T value = (T) itemWrapper.value;
      return getItemStableId(value);
    }
  }

  @Override
  public final int getItemViewType(final int position) {
    // Out-of-range positions are reported as plain items instead of throwing.
    if (position == -1 || position >= getItemList().size() || position < 0) {
      return ITEM_TYPE;
    }

    Item itemWrapper = getItemWrapper(position);
    if (itemWrapper.type == HEADER_TYPE) {
      return HEADER_TYPE;
    } else {
      final T item = (T) itemWrapper.value;
      return getItemType(item);
    }
  }

  @Override
  public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    final Item wrapper = getItemWrapper(position);

    if (wrapper.type == HEADER_TYPE) {
      ((HeaderViewHolder) holder).setTitle((String) wrapper.value);
    } else {
      final T item = (T) wrapper.value;
      bindItem((VH) holder, item);
    }
  }

  static class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;

    HeaderViewHolder(final View view) {
      super(view);
      // The header layout must contain a TextView with id title.
      titleView = view.findViewById(R.id.title);
    }

    public void setTitle(final String value) {
      titleView.setText(value);
    }
  }

  /**
   * Row wrapper: value is a T for value rows and the section key String for header rows.
   */
  protected static class Item {
    protected Object value;
    protected int type;

    public Item(final Object value, final int type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public int getType() {
      return type;
    }

    /**
     * Equality on both type and value lets DiffingAdapter match header rows by their key.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Item item = (Item) o;
      return type == item.type &&
          Objects.equals(value, item.value);
    }

    @Override
    public int hashCode() {
      return Objects.hash(value, type);
    }
  }
}
