/*
 * Builds the survey list screen from HealthXRepository.getOverview. On success, surveys become
 * list items marked by whether they were published in the current calendar year, a date header is
 * added in some cases, and the total reward is stored beside them. State lives in a
 * BehaviorSubject: load emits LOADING on subscribe, and errors switch to ERROR while keeping the
 * earlier items.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.common.Money
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.getCalendarYear
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable
import java.util.Calendar
import java.util.Date

internal class SurveysViewModel(private val interactor: HealthXRepository) : LegacyView {

    /**
     * Initial state is INITIAL with no items and Money(0) as the reward.
     */
    private val stateSubject = BehaviorSubject.createDefault<SurveysState>(SurveysState(SurveysStatus.INITIAL, emptyList(), Money(0)))
    private var disposable: Disposable? = null

    /**
     * Omitted items and totalReward default to the current ones, so LOADING and ERROR keep the
     * last loaded list and reward.
     */
    private fun emitState(status: SurveysStatus,
                          items: List<SurveyListItem> = stateSubject.requireValue().items,
                          totalReward: Money = stateSubject.requireValue().totalReward) {
        stateSubject.onNext(SurveysState(status, items, totalReward))
    }

    private fun showLoading(d: Disposable) {
        emitState(SurveysStatus.LOADING)
    }

    private fun onOverviewLoaded(overview: HealthXOverview) {
        // The current year is read once per result, so every survey is compared with the same
        // year.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)

        // Response order is kept and only the item type differs; with current year Y, a survey
        // published in Y becomes CurrentSurveyItem and one published in Y-1 becomes
        // PastSurveyItem.
        val mutableSurveyItems: MutableList<SurveyListItem> = overview.surveys
                .map { survey: HealthXSurvey ->
                    if (getCalendarYear(survey.publicationDate) == currentYear)
                        CurrentSurveyItem(survey)
                    else
                        PastSurveyItem(survey)
                }
                .toMutableList()

        // The header goes to the front when the list is empty or its last item is past: [Current,
        // Past] becomes [Header, Current, Past] and an empty list becomes [Header], while [Past,
        // Current] gets no header.
        if (mutableSurveyItems.isEmpty() || mutableSurveyItems.last() !is CurrentSurveyItem) {
            // The header carries the time of this call, not a survey date.
            mutableSurveyItems.add(0, DateHeaderItem(Date()))
        }

        // Items and reward come from the same response, so they are replaced together.
        emitState(SurveysStatus.SUCCESS, mutableSurveyItems, overview.totalReward)
    }

    private fun onOverviewError(e: Throwable) {
        logException(e)
        emitState(SurveysStatus.ERROR)
    }


    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? {
        return stateSubject.getValue()
    }

    override fun setState(state: Any?) {
        if (state !is SurveysState) return
        stateSubject.onNext(state)
    }

    fun observeState(): Observable<SurveysState> {
        return stateSubject
    }

    fun load() {
        disposable?.dispose()
        // getOverview first resolves the profile id, so that lookup also falls under LOADING, and
        // its failures also end in onOverviewError.
        disposable = interactor.getOverview()
                .doOnSubscribe { showLoading(it) }
                .subscribe({ onOverviewLoaded(it) }, { onOverviewError(it) })
    }

    internal class SurveysState(val status: SurveysStatus, val items: List<SurveyListItem>, val totalReward: Money) : Serializable

    internal enum class SurveysStatus {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * Base of all list rows; subclasses set the fields through the protected constructor, and the
     * secondary constructor copies date, title and reward from a survey.
     */
    internal abstract class SurveyListItem
    protected constructor(val date: Date, val title: String?, val reward: Money?) : Serializable {
        constructor(survey: HealthXSurvey) : this(survey.publicationDate, survey.title, survey.reward)
    }

    /**
     * Header rows have a null title and reward, so code reading the items must handle those nulls.
     */
    internal class DateHeaderItem(date: Date) : SurveyListItem(date, null, null)

    internal class CurrentSurveyItem(healthXSurvey: HealthXSurvey) : SurveyListItem(healthXSurvey)

    internal class PastSurveyItem(healthXSurvey: HealthXSurvey) : SurveyListItem(healthXSurvey)
}
