/*
 * Builds onboarding pages for a ViewPager from a list of page descriptions and reuses views that
 * have scrolled away. destroyItem pushes a detached page view onto a stack. instantiateItem pops
 * from that stack before inflating a new view, then fills in the image, title and description for
 * the position.
 */
package de.quaneza.mobile.main.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;

import de.quaneza.mobile.R;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OnboardingPagerAdapter extends PagerAdapter {
    private final List<OnboardingPage> pages;
    private final LinkedList<View> recycledViews = new LinkedList<>();

    public OnboardingPagerAdapter(List<OnboardingPage> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NotNull Object object) {
        // The view is stored for reuse by the next instantiateItem before it is detached.
        recycledViews.push((View) object);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NotNull
    @Override
    public View instantiateItem(@NotNull ViewGroup container, int position) {
        View view = recycledViews.isEmpty() ? null : recycledViews.pop();

        if (view == null) {
            view = LayoutInflater.from(container.getContext()).inflate(getLayoutResId(), container, false);
        }

        ImageView imageView = view.findViewById(R.id.image);
        TextView titleView = view.findViewById(R.id.title);
        TextView descriptionView = view.findViewById(R.id.description);

        OnboardingPage page = pages.get(position);
        imageView.setImageResource(page.getImage());
        titleView.setText(page.getTitle());
        @StringRes int descriptionRes = page.getDescription();

        // A description id of 0 means there is none. The text is cleared so that a reused view
        // does not keep the previous page's description.
        if (descriptionRes != 0) {
            descriptionView.setText(descriptionRes);
        } else {
            descriptionView.setText(null);
        }

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // Pages are identified by their view, since instantiateItem returns the view itself as the
        // key.
        return view == object;
    }

    /**
     * A layout that overrides this must still provide the image, title and description ids that
     * instantiateItem looks up.
     */
    protected int getLayoutResId() {
        return R.layout.onboarding_page;
    }
}
