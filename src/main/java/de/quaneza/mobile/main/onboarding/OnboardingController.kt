/*
 * Runs a paged onboarding flow. Subclasses supply the pages and the end action. onCreateView
 * inflates the layout, puts the pages into a ViewPager through an OnboardingPagerAdapter, links
 * the page indicator to that pager, and wires the close and next buttons. The next button moves
 * forward one page at a time and calls onFinish on the last page. The close button calls onFinish
 * from any page. The viewPager and adapter fields are assigned only in onCreateView, so the click
 * handlers depend on it having run first.
 */
package de.quaneza.mobile.main.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.widget.OttoBaseController
import de.quaneza.mobile.widget.PagerIndicator
import de.quaneza.ui.toolbar.OttoToolbar

abstract class OnboardingController(args: Bundle? = null) : OttoBaseController(args) {

    /**
     * Reached from the close button on any page and from next on the last page, so the user may
     * not have seen every page.
     */
    protected abstract fun onFinish()

    protected abstract val pages: List<OnboardingPage>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The screen is tracked again each time the view is created.
        AnalyticsTracker.getInstance(activity).trackControllerScreen(this, trackingName)
        val view = inflater.inflate(R.layout.onboarding_controller, container, false)
        viewPager = view.findViewById(R.id.viewPager)

        val toolbar: OttoToolbar = view.findViewById(R.id.onboardingToolbar)
        val menu = inflater.inflate(R.layout.appointment_toolbar_menu, toolbar, false)
        menu.findViewById<View>(R.id.toolbarClose).setOnClickListener { onCloseClicked(it) }
        toolbar.setMenu(menu)

        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        adapter = OnboardingPagerAdapter(pages)
        viewPager.adapter = adapter

        val pageIndicator = view.findViewById<PagerIndicator>(R.id.pagerIndicator)
        pageIndicator.setViewPager(viewPager)

        val nextButton = view.findViewById<View>(R.id.nextButton)
        nextButton.setOnClickListener(nextListener)
        return view
    }

    private fun onCloseClicked(view: View) {
        onFinish()
    }

    /**
     * With 3 pages, positions 0 and 1 move forward and position 2 (itemCount - 1) finishes. With
     * no pages, 0 < -1 is false, so the first click finishes.
     */
    private fun onNextClicked(view: View) {
        val itemCount = adapter.count
        val currentPosition = viewPager.currentItem

        if (currentPosition < itemCount - 1) {
            viewPager.currentItem = currentPosition + 1
        } else {
            onFinish()
        }
    }

    /**
     * Built once per controller and reused for every view it creates.
     */
    private val nextListener = View.OnClickListener(::onNextClicked)

    /**
     * Both fields are lateinit, so reading them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var adapter: OnboardingPagerAdapter
}
