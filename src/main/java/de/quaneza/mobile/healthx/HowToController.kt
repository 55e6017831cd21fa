/*
 * Shows a six-page how-to carousel in a ViewPager2 with previous and next buttons and a page
 * indicator. onViewCreated builds the fixed list of image and text pages, gives it to PageAdapter,
 * links the indicator to the pager and installs FadeTransformer for the swipe animation. Button
 * clicks move the pager by one page within its bounds. A page-change callback keeps each button
 * enabled only where a move in its direction is possible.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import de.quaneza.mobile.R
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.main.onboarding.OnboardingPage
import de.quaneza.mobile.widget.Pager2Indicator
import de.quaneza.mobile.widget.StatefulActionButton
import kotlin.math.abs

class HowToController(args: Bundle? = null) : TitledLayoutController(args, R.layout.health_x_how_to_controller) {

    override val trackingName: String = "health_x_howto"

    /**
     * Created once per controller and attached to the button again each time a view is built.
     */
    private val nextClickListener: View.OnClickListener = View.OnClickListener {
        onNextClick()
    }

    private val previousClickListener: View.OnClickListener = View.OnClickListener {
        onPreviousClick()
    }

    private class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looks up the image and title views on every bind instead of caching them in the holder.
         */
        fun bind(onboardingPage: OnboardingPage) {
            itemView.findViewById<ImageView>(R.id.image).setImageResource(onboardingPage.image)
            itemView.findViewById<TextView>(R.id.title).setText(onboardingPage.title)
        }
    }

    /**
     * Adapter positions map directly to indices in the page list, so item count and order follow
     * that list exactly.
     */
    private class PageAdapter(private val pages: List<OnboardingPage>) : RecyclerView.Adapter<PageViewHolder>() {

        private val itemLayoutId: Int
            get() = R.layout.health_x_how_to_page

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
            return PageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return pages.size
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(pages[position])
        }

    }

    private class FadeTransformer : ViewPager2.PageTransformer {
        /**
         * position is the page's offset from the centered page: 0 is centered, -1 is one page to
         * the left and 1 is one page to the right. Pages beyond either side are made fully
         * transparent.
         */
        override fun transformPage(view: View, position: Float) {
            val width: Int = view.width
            when {
                position < -1 -> view.alpha = 0f
                // A page leaving to the left keeps full opacity and size and scrolls away
                // normally.
                position <= 0 -> {
                    view.alpha = 1f
                    view.translationX = 0f
                    view.scaleX = 1f
                    view.scaleY = 1f
                }
                // A page coming in from the right is shifted back by its own scroll offset, so it
                // stays in place while it fades and grows. At position 0.5, alpha is 0.5,
                // translationX is minus half the width and scale is 0.5 × 0.25 + 0.75 = 0.875. At
                // position 1 the scale reaches its minimum of 0.75.
                position <= 1 -> {
                    view.alpha = 1 - position
                    view.translationX = width * -position
                    val scaleFactor = (1 - abs(position)) * 0.25f + 0.75f
                    view.scaleX = scaleFactor
                    view.scaleY = scaleFactor
                }
                else -> view.alpha = 0f
            }
        }
    }

    private lateinit var howtoViewPager: ViewPager2
    private lateinit var howtoPreviousButton: StatefulActionButton
    private lateinit var howtoNextButton: StatefulActionButton
    private lateinit var howtoPagerIndicator: Pager2Indicator
    private lateinit var adapter: PageAdapter

    private fun onNextClick() {
        // With six pages the last index is 5, so a next click on that page does nothing. Changing
        // currentItem moves the pager, which then reports the new page to onPageSelected.
        if (howtoViewPager.currentItem < adapter.itemCount - 1) {
            howtoViewPager.currentItem++
        }
    }

    private fun onPreviousClick() {
        // The guard keeps currentItem from going below index 0 on the first page.
        if (howtoViewPager.currentItem > 0) {
            howtoViewPager.currentItem--
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        setTitleRes(R.string.HealthX_Promo_Information_Title)
    }

    /**
     * Initialize view properties
     */
    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        howtoViewPager = view.findViewById(R.id.howtoViewPager)
        howtoPreviousButton = view.findViewById(R.id.howtoPreviousButton)
        howtoNextButton = view.findViewById(R.id.howtoNextButton)
        howtoPagerIndicator = view.findViewById(R.id.howtoPagerIndicator)

        val pages = listOf(
            OnboardingPage(
                R.drawable.ic_health_x_howto_1,
                R.string.HealthX_Promo_Information_Slide1
            ),
            OnboardingPage(
                R.drawable.ic_health_x_howto_2,
                R.string.HealthX_Promo_Information_Slide2
            ),
            OnboardingPage(
                R.drawable.ic_health_x_howto_3,
                R.string.HealthX_Promo_Information_Slide3
            ),
            OnboardingPage(
                R.drawable.ic_health_x_howto_4,
                R.string.HealthX_Promo_Information_Slide4
            ),
            OnboardingPage(
                R.drawable.ic_health_x_howto_5,
                R.string.HealthX_Promo_Information_Slide5
            ),
            OnboardingPage(
                R.drawable.ic_health_x_howto_6,
                R.string.HealthX_Promo_Information_Slide6
            )
        )

        // Registered before the adapter is set. For example, selecting position 5 of 6 disables
        // next and leaves previous enabled, and position 0 does the reverse.
        howtoViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(position: Int) {
                // no-op
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageSelected(position: Int) {
                howtoNextButton.setEnabled(position < adapter.itemCount - 1)
                howtoPreviousButton.setEnabled(position != 0)
            }
        })

        adapter = PageAdapter(pages)
        howtoViewPager.setAdapter(adapter)

        howtoPagerIndicator.setViewPager(howtoViewPager)

        howtoViewPager.setPageTransformer(FadeTransformer())

        howtoNextButton.setOnClickListener(nextClickListener)
        howtoPreviousButton.setOnClickListener(previousClickListener)

        // These starting states match page 0 before any page-selected callback has run.
        howtoPreviousButton.setEnabled(false)
        howtoNextButton.setEnabled(true)
    }

    override fun isToolbarHidden() = true

}
