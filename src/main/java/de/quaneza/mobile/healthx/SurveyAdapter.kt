/*
 * A sectioned survey list built on SectionedAdapter. The adapter supplies stable ids, view types,
 * section keys and the header layout for SurveysViewModel.SurveyListItem. Section keys come from
 * formatting each item's date with headerDateFormatter. DateHeaderItem entries get a static
 * placeholder row, and all other items show a title, a formatted date and a reward.
 */
package de.quaneza.mobile.healthx

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthx.SurveysViewModel
import de.quaneza.mobile.support.SectionedAdapter
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.SurveySectionFormatter
import java.util.Objects

internal class SurveyAdapter(private val headerDateFormatter: SurveySectionFormatter,
                    private val dateFormatter: DateFormatter) : SectionedAdapter<SurveysViewModel.SurveyListItem, SurveyAdapter.BaseSurveyViewHolder>() {

  /**
   * Combines the date in milliseconds with the title's hash, where a null title counts as 0. Items
   * with the same time and title share an id, and because the hash is an Int widened to Long, ids
   * stay within Int range.
   */
  override fun getItemStableId(item: SurveysViewModel.SurveyListItem): Long = Objects.hash(item.date.time, item.title?.hashCode() ?: 0).toLong()

  /**
   * A DateHeaderItem maps to the placeholder type, which binds nothing.
   */
  override fun getItemType(item: SurveysViewModel.SurveyListItem) = when (item) {
    is SurveysViewModel.DateHeaderItem -> NO_SURVEY_VIEW_TYPE
    else -> SURVEY_VIEW_TYPE
  }

  /**
   * A null item gets the empty key, and any other item gets its date formatted by
   * headerDateFormatter.
   */
  override fun getSectionKey(item: SurveysViewModel.SurveyListItem?) = item?.let { headerDateFormatter.format(it.date) } ?: ""

  override fun getHeaderLayoutRes(): Int = R.layout.health_x_survey_list_header

  override fun bindItem(holder: BaseSurveyViewHolder, item: SurveysViewModel.SurveyListItem) {
    holder.bind(item)
  }

  override fun createItemViewHolder(group: ViewGroup?, viewType: Int): BaseSurveyViewHolder {
    val inflater = LayoutInflater.from(group?.context)
    return if (viewType == NO_SURVEY_VIEW_TYPE) {
      val view = inflater.inflate(R.layout.health_x_no_survey_item, group, false)
      NoSurveyViewHolder(view)
    } else {
      val view = inflater.inflate(R.layout.health_x_survey_item, group, false)
      SurveyViewHolder(view)
    }
  }

  abstract inner class BaseSurveyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(survey: SurveysViewModel.SurveyListItem)
  }

  inner class NoSurveyViewHolder(view: View) : BaseSurveyViewHolder(view) {
    /**
     * The placeholder layout is static, so no data is set.
     */
    override fun bind(survey: SurveysViewModel.SurveyListItem) {
    }
  }

  inner class SurveyViewHolder(view: View) : BaseSurveyViewHolder(view) {
    private val titleView = view.findViewById<TextView>(R.id.tvSurveyTitle)
    private val subtitleView = view.findViewById<TextView>(R.id.tvSurveySubtitle)
    private val valueView = view.findViewById<TextView>(R.id.tvSurveyValue)

    override fun bind(survey: SurveysViewModel.SurveyListItem) {
      titleView.text = survey.title
      subtitleView.text = dateFormatter.format(survey.date)
      // The reward is inserted by the string template, so a reward of 5 shows as "+ 5".
      valueView.text = String.format("+ ${survey.reward}")
    }
  }

  private companion object {
    const val NO_SURVEY_VIEW_TYPE = 0
    const val SURVEY_VIEW_TYPE = 1
  }
}
