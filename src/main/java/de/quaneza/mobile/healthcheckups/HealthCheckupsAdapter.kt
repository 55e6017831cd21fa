/*
 * Lists health checkups in titled sections, with a comparator that orders them so each section's
 * items sit together. Each row is bound from one HealthCheckup. Its dimming, status icon and
 * subtitle depend on whether the checkup is done, available or still in the future. Row taps are
 * passed to the CheckupSelectionListener given to the constructor. Section titles and the two date
 * formatters are resolved once, from the Context at construction.
 */
package de.quaneza.mobile.healthcheckups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.HealthCheckup
import de.quaneza.mobile.data.util.logging.isInFuture
import de.quaneza.mobile.di.ServiceLocator2.provideLanguageSettings as getLocaleManager
import de.quaneza.mobile.support.SectionedAdapter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.support.load
import de.quaneza.mobile.widget.bottomnavigation.TintImageView
import java.util.Date

// Available checkups first, then future ones, performed ones last; within a group by next date, then by name.
internal class HealthCheckupsAdapter(
        context: Context,
        private val listener: CheckupSelectionListener
) : SectionedAdapter<HealthCheckup, HealthCheckupsAdapter.CheckupViewHolder>(Comparator { first, second ->
    when {
        // Done items go last, whether available or not. Among the others, available items come first.
        first.isDone && !second.isDone -> 1
        // isDone is checked before isAvailable, so a done checkup that is also available still
        // sorts after every item that is not done.
        !first.isDone && second.isDone -> -1
        first.isAvailable && !second.isAvailable -> -1
        second.isAvailable && !first.isAvailable -> 1
        // Both items have a date, so the earlier next checkup comes first.
        first.nextCheckup != null && second.nextCheckup != null -> first.nextCheckup!!.compareTo(second.nextCheckup)
        // Only the second item has a date, so the first item goes after it. Dated items precede
        // undated ones.
        second.nextCheckup != null -> 1
        // Here neither item has a date, so names decide. If only the first item had a date, the
        // else branch would put it first.
        first.nextCheckup == null -> first.name.compareTo(second.name)
        else -> -1
    }
}) {

    private val availableSectionTitle = context.getString(R.string.HealthCheckup_SectionAvailable)
    private val futureSectionTitle = context.getString(R.string.HealthCheckup_SectionFuture)
    private val performedSectionTitle = context.getString(R.string.HealthCheckup_SectionPerformed)

    private val lastCheckupFormatter = RelativeDateFormatter.Factory.dayShortMonthYear(getLocaleManager(context))
    private val nextCheckupFormatter = RelativeDateFormatter.Factory.fullMonthYear(getLocaleManager(context))

    override fun getItemStableId(item: HealthCheckup): Long {
        // Derived from the id's hashCode, so two items with equal ids always get the same stable
        // id.
        return item.id.hashCode().toLong()
    }

    override fun getSectionKey(item: HealthCheckup): String {
        // Uses the same precedence as the comparator (done, then available, then the rest), so
        // items sharing a key are already next to each other after sorting.
        return when {
            item.isDone -> performedSectionTitle
            item.isAvailable -> availableSectionTitle
            else -> futureSectionTitle
        }
    }

    override fun bindItem(holder: CheckupViewHolder, item: HealthCheckup) {
        holder.bind(item)
    }

    override fun createItemViewHolder(parent: ViewGroup?, viewType: Int): CheckupViewHolder = CheckupViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.health_checkups_item, parent, false)
    )

    override fun getHeaderLayoutRes() = R.layout.documents_list_header

    inner class CheckupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val overlayView = view.findViewById<View>(R.id.checkupOverlay)
        private val titleView = view.findViewById<TextView>(R.id.checkupTitle)
        private val subtitleView = view.findViewById<TextView>(R.id.checkupSubTitle)
        private val iconView = view.findViewById<TintImageView>(R.id.checkupIcon)
        private val statusView = view.findViewById<ImageView>(R.id.hcCheckupStatus)

        fun bind(item: HealthCheckup) {
            with(itemView.context) {
                // The overlay is fully transparent for available checkups and half opaque
                // otherwise, which also dims done checkups that are not available.
                overlayView.alpha = when {
                    item.isAvailable -> 0f
                    else -> HealthCheckupStyles.DISABLED_ALPHA
                }
                titleView.setText(item.name)
                iconView.load(item.iconUrl)
                itemView.setOnClickListener { listener.onCheckupSelected(item) }

                when {
                    item.isDone -> {
                        statusView.show()
                        statusView.setImageResource(R.drawable.ic_state_done_circle)
                        subtitleView.setText(getString(
                                R.string.HealthCheckup_SectionPerformed_Description,
                                lastCheckupFormatter.format(item.lastCheckup ?: Date())
                        ))
                    }
                    item.isAvailable -> {
                        statusView.show()
                        statusView.setImageResource(R.drawable.ic_heart)

                        // A missing next date is replaced by the current time before the future
                        // check.
                        val nextCheckup = item.nextCheckup ?: Date()
                        // Future dates get the month/year description; any other date shows the
                        // available-today text instead.
                        if (nextCheckup.isInFuture()) {
                            subtitleView.setText(getString(
                                    R.string.HealthCheckup_SectionAvailable_Description,
                                    nextCheckupFormatter.format(nextCheckup)
                            ))
                        } else {
                            subtitleView.setText(R.string.Checkups_Detail_Available_Today)
                        }
                    }
                    else -> {
                        statusView.hide()
                        // Joins the recurrence frequency and the formatted start-age text with a
                        // single space.
                        subtitleView.setText("${item.recurrenceFrequency} ${getString(
                                R.string.Checkups_Detail_Age_Value,
                                item.startAge
                        )}")
                    }
                }
            }
        }
    }
}
