/*
 * Loads one list of document items, either for a given category value or for the primary profile.
 * It first turns the filter's dates into month bounds and decides whether any filtering applies.
 * It then picks one of three interactor queries and pairs the results with a resolved profile.
 * Finally it maps them into items and merges in the payment providers, exposing the outcome as a
 * Single.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.data.documents.filter.FilterCriteria
import de.quaneza.mobile.data.documents.payment.PayableDocumentMapper
import de.quaneza.mobile.data.documents.payment.PaymentProvidersUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.logging.isSameMonth
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import java.util.Date

class DocumentListLoader(
    private val category: String? = null,
    private val locator: ServiceLocator,
    private val payableStatusUseCase: PaymentProvidersUseCase,
    private val transformer: DocumentItemsFactory,
    private val payableTransformer: PayableDocumentMapper
) {

    /**
     * Only the day field is changed, so the time of day is kept. A date on the 17th becomes the
     * 1st of the same month at the same clock time.
     */
    private fun startOfMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date;
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        return calendar.time
    }

    /**
     * getActualMaximum accounts for month length and leap years, so a February date moves to the
     * 28th or the 29th. The time of day is again kept.
     */
    private fun endOfMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date;
        val maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, maxDate)
        return calendar.time
    }

    fun loadDocuments(refresh: Boolean = true, categoryIds: List<String>? = null, filter: FilterCriteria? = null): Single<List<DocumentItem>> {
        val documentsInteractor = locator.getDocumentsInteractor()
        // The lower bound is only sent when the chosen start lies in a different month from the
        // filter's minimum. A start in the minimum's month gives null, meaning no lower limit.
        val fromDate = if (filter != null && !isSameMonth(filter.fromDate, filter.minDate)) {
            startOfMonth(filter.fromDate)
        } else {
            null
        }
        // This mirrors the lower bound. An end date in the same month as the filter's maximum
        // gives null, meaning no upper limit.
        val untilDate = if (filter != null && !isSameMonth(filter.untilDate, filter.maxDate)) {
            endOfMonth(filter.untilDate)
        } else {
            null
        }
        // Filtering is needed if explicit category ids are given, if the filter has at least one
        // selected category, or if either date bound survived.
        val needsFiltering =
            !(categoryIds.isNullOrEmpty()) || !(filter?.categoryList?.filter { it.isSelected }
                ?.map { it.id }.isNullOrEmpty()) || fromDate != null || untilDate != null
        val documentSource = if (needsFiltering) {
            documentsInteractor.getFilteredDocuments(
                category,
                categoryIds,
                filter?.categoryList?.filter { it.isSelected }?.map { it.id },
                fromDate,
                untilDate,
                refresh
            )
        } else if (category == null) {
            documentsInteractor.fetchAllDocuments(refresh)
        } else {
            documentsInteractor.fetchDocumentsForProfile(category, refresh)
        }

        // Because of concat plus take(1), the primary profile id is only requested when category
        // is null. Otherwise category itself is used as the profile id.
        val profileSource: Observable<String> = if (category == null) {
            Observable.empty()
        } else {
            Observable.just(category)
        }

        // combineLatest emits again every time documentSource emits, each time pairing the
        // documents with the one resolved profile. The empty third element keeps the triple shape
        // the mapper expects.
        val documentsZip = Observable.combineLatest(
            Observable.concat(profileSource, locator.getProfileInteractor().getPrimaryProfileId())
                .take(1)
                .flatMap { locator.getProfileInteractor().getProfile(it, false).take(1) },
            documentSource
        ) { profile: Profile, documents ->
            Triple(profile, documents, emptyList<Nothing>())
        }

        // The payment providers come from a Single, so zipWith produces at most one list and then
        // completes. This means only the first mapped emission is kept.
        val transformed: Observable<List<DocumentItem>> = documentsZip
            .flatMap(transformer.documentItemsMapper)
            .zipWith(payableStatusUseCase.paymentProviders.toObservable(), payableTransformer)
        // singleOrError fails with NoSuchElementException if no list reaches this point, for
        // example when the profile stream stays empty.
        return transformed.singleOrError()
    }
}
