/*
 * Draws a copy of the current section header pinned at the top of a RecyclerView whose adapter is
 * a SectionedAdapter. On each frame it reads the section title of the first visible child and
 * binds it into one cached header holder. It then measures the header to the list's width and
 * draws it over the rows. When the next section's header row reaches the pinned header, the
 * drawing shifts up by the overlap, so the new header appears to push the old one out.
 */
package de.quaneza.mobile.support;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
  /**
   * Created lazily from the adapter's own header layout and reused on every frame.
   */
  private SectionedAdapter.HeaderViewHolder headerHolder;

  @Override
  public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
    super.onDrawOver(c, parent, state);

    // The adapter must be a SectionedAdapter; there is no type check.
    SectionedAdapter adapter = (SectionedAdapter) parent.getAdapter();

    final View topChild = parent.getChildAt(0);
    int topChildPosition = 0;
    topChildPosition = parent.getChildAdapterPosition(topChild);
    // Nothing is drawn when the list has no children or the first child has no adapter position.
    if (!(topChild == null || topChildPosition < 0)) {
      String currentSectionKey = adapter.getSectionTitle(topChildPosition);
      if (currentSectionKey == null) {
        return;
      }

      if (headerHolder == null) {
        headerHolder = (SectionedAdapter.HeaderViewHolder) adapter
            .onCreateViewHolder(parent, SectionedAdapter.HEADER_TYPE);
      }

      headerHolder.setTitle(currentSectionKey);
      final View currentHeader = headerHolder.itemView;

      int nextChildPosition;
      // Probes the row under the header's bottom edge. getBottom reflects the previous
      // layoutHeader call and is 0 before the first one.
      final View childInContact = parent.findChildViewUnder(0, currentHeader.getBottom());

      int dealtY;
      // Clear the dealtY;
      dealtY = 0;

      nextChildPosition = parent.getChildAdapterPosition(childInContact);

      if (childInContact != null) {
        if (topChild != childInContact) {
          if (adapter.getItemViewType(nextChildPosition) == SectionedAdapter.HEADER_TYPE) {
            // Example: with a 48 px header and the next header row's top at 30 px, dealtY is -18,
            // which lifts the pinned header by 18 px.
            dealtY = childInContact.getTop() - headerHolder.itemView.getMeasuredHeight();
          }
        }
      }

      headerHolder.setTitle(adapter.getSectionTitle(topChildPosition));
      layoutHeader(parent, headerHolder.itemView);

      c.save();
      c.translate(0, dealtY);
      headerHolder.itemView.draw(c);
      c.restore();
    }
  }

  private void layoutHeader(ViewGroup parent, View header) {
    // Width is forced to the list's width and height is left unconstrained, so the header takes
    // its natural height.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

    final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
        parent.getPaddingLeft() + parent.getPaddingRight(),
        header.getLayoutParams().width);
    final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
        parent.getPaddingTop() + parent.getPaddingBottom(),
        header.getLayoutParams().height);

    header.measure(childWidthSpec, childHeightSpec);
    // Laid out at the origin; the canvas translate in onDrawOver moves it into place.
    header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
  }
}
