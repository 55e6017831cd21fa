/*
 * Checks which recent, not-yet-OCRed documents are payable and reports each answer as a
 * PayableState on a shared subject. trackDocuments starts one provider check, gated on
 * SupportsPaymentUseCase, and replaces any earlier check. getPayableStates exposes the results,
 * and refresh stops the running check.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date

class PayableDocumentsTracker constructor(
    private val paymentProvider: PaymentProvider,
    private val supportsPaymentFeatureUseCase: SupportsPaymentUseCase
) : LegacyView {

    class PayableState internal constructor(val referenceId: String, val isPayable: Boolean)

    private var disposables = CompositeDisposable()
    /**
     * A PublishSubject keeps no history, so a listener that subscribes after a result was emitted
     * never receives that result.
     */
    private val payableSubject: PublishSubject<PayableState> = PublishSubject.create()
    private var payableSubscription: Disposable? = null

    override fun refresh() {
        disposables.dispose()
        payableSubscription?.dispose()
    }

    override fun getState() {}

    override fun setState(state: Any?) {}

    fun getPayableStates(): Observable<PayableState> = payableSubject

    fun trackDocuments(documents: List<DocumentItem>) {
        // Stopping the earlier check first means results stop arriving for the previous document
        // list once a new list is tracked.
        payableSubscription?.dispose()

        // The cutoff is now minus one hour. A document dated 90 minutes ago fails the after check
        // and is never sent to the provider.
        val date = oneHourAgo()
        // Only recent documents that were not OCRed yet need a check through the provider
        val params = documents
            .filter { it.date.after(date) }
            .filter { it.paymentData?.isOCRed == false }
            .map { it.paymentData!! }
            .map { PaymentProvider.ReferencePayableRequestParam(it.reference, it.provider) }

        // If the support check emits false, filter ends empty and checkPayables is never called.
        // Errors from either step are only logged, and nothing reaches payableSubject.
        payableSubscription = supportsPaymentFeatureUseCase.isSupported()
            .filter { it }
            .flatMapObservable {
                paymentProvider.checkPayables(params)
            }
            .subscribe({ payable ->
                payableSubject.onNext(
                    PayableState(
                        payable.referenceId,
                        payable.isPayable
                    )
                )
            }, DebugLog::logException)
    }

    private fun oneHourAgo(): Date {
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR, -1)
        return cal.time
    }
}
