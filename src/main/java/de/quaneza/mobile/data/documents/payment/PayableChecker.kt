package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.documents.Document
import io.reactivex.Single

/**
 * A document is payable only if the payment feature is supported and its own payment data passes.
 * Without paymentData the answer is false.
 */
class PayableChecker constructor(
    private val supportsPaymentUseCase: SupportsPaymentUseCase,
    private val getPaymentDetailUseCase: ReferencePayableUseCase,
    private val scheduler: Schedulers = DefaultSchedulers()
) {

    // Checks run in order and stop at the first false; the last emitted value is the result
    fun isPayable(doc: Document): Single<Boolean> = Single.concat(
        supportsPaymentUseCase.isSupported(),
        Single.just(doc)
            .flatMap { document ->
                val papaData = doc.paymentData ?: return@flatMap Single.just(false)

                if (!papaData.isOCRed) {
                    //if not OCRed, only then, we need to check through gateway
                    getPaymentDetailUseCase.isPayable(papaData.reference, papaData.provider)
                        .onErrorReturnItem(false)
                } else {
                    // An OCRed document counts only if flagged payable and explicitly marked
                    // unpaid by the customer. A null mark counts as not payable.
                    Single.just(
                        papaData.isPayable!! &&
                                doc.isMarkedPaidByCustomer != null &&
                                doc.isMarkedPaidByCustomer == false
                    )
                }
            }
            .compose(scheduler.applySingle())
    ).takeUntil { p -> !p }.lastOrError()
}
