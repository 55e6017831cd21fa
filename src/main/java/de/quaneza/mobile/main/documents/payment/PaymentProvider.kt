/*
 * Adapts the GiniHealth SDK to the data layer's payment provider. It checks per reference whether
 * a document is payable, exposes SDK status as ProviderStatus events, and resets by cancelling the
 * shared coroutine scope. Lookups start on the background scheduler, and each gini reference
 * shares one cached Observable. Results for the gini provider, including error fallbacks, are
 * written to payableDataCache, which getPayables hands out directly.
 */
package de.quaneza.mobile.main.documents.payment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.documents.payment.PaymentProvider as DataPaymentProvider
import de.quaneza.mobile.data.documents.payment.PaymentProvider.ProviderStatus
import de.quaneza.mobile.data.documents.payment.PaymentProvider.ReferencePayableData
import de.quaneza.mobile.data.documents.payment.PaymentProvider.ReferencePayableRequestParam
import de.quaneza.mobile.data.util.logging.suspendMap
import de.quaneza.mobile.support.FlowToRx
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import net.melviren.android.health.sdk.GiniHealth
import java.util.concurrent.ConcurrentHashMap

class PaymentProvider(
    private val gini: GiniHealth,
    private val scope: CoroutineScope,
    private val scheduler: Schedulers = DefaultSchedulers()
) : DataPaymentProvider {
    private val observableCache = ConcurrentHashMap<String, Observable<ReferencePayableData>>()
    private val payableDataCache = ConcurrentHashMap<String, ReferencePayableData>()

    override fun reset() {
        // This cancels the context of the injected scope, the same scope observeStatus passes to
        // FlowToRx.
        scope.coroutineContext.cancel()
    }

    override fun getPayableData(ref: String): Completable =
        Single.just(ref).suspendMap { gini.o(it) }.ignoreElement()

    /**
     * The live concurrent map is returned, so callers see entries added by later checks.
     */
    override fun getPayables(): Map<String, ReferencePayableData> = payableDataCache

    override fun observeStatus(): Observable<ProviderStatus> =
        FlowToRx(scope, gini.g()).asObservable().map { it.toPaymentEvent() }

    override fun checkPayables(requestList: List<ReferencePayableRequestParam>):
            Observable<ReferencePayableData> =
        Observable.fromIterable(requestList)
            .subscribeOn(scheduler.backgroundScheduler())
            .flatMap { observeRequest(it) }

    /**
     * Only d_2 events become BankRedirectStatus, built from a().e().m() and a().f(); any other
     * event maps to UnlinkedStatus.
     */
    private fun GiniHealth.b_2.toPaymentEvent(): ProviderStatus =
        when (this) {
            is GiniHealth.b_2.d_2 ->
                ProviderStatus.BankRedirectStatus(a().e().m(), a().f())
            else -> ProviderStatus.UnlinkedStatus
        }

    private fun observePayableData(
        referenceId: String,
        provider: String
    ): Observable<ReferencePayableData> {
        // A provider other than "gini" is reported as not payable at once, with no SDK call and no
        // caching.
        if (provider != "gini") {
            return Observable.just(ReferencePayableData(referenceId, provider, false))
        }

        // A reference seen before reuses its stored Observable, so the SDK is asked once per
        // reference.
        observableCache[referenceId]?.let { return it }

        // cache() replays the single result to later subscribers; if two threads race, putIfAbsent
        // keeps the first stored Observable and both callers get that one.
        return Observable.just(referenceId)
            .suspendMap { id ->
                val payable = gini.b(id)

                val data = ReferencePayableData(referenceId, provider, payable)
                // The map is updated before the value is emitted, so getPayables already holds it
                // when subscribers react.
                payableDataCache[referenceId] = data
                data
            }
            .onErrorReturn { fallbackPayableData(referenceId, provider, it) }
            .cache()
            .let { observableCache.putIfAbsent(referenceId, it) ?: it }
    }

    /**
     * On any lookup error the reference is recorded as not payable, so the stream emits a value
     * instead of failing.
     */
    private fun fallbackPayableData(referenceId: String, provider: String, throwable: Throwable) =
        ReferencePayableData(referenceId, provider, false).also {
            payableDataCache[referenceId] = it
        }

    private fun observeRequest(request: ReferencePayableRequestParam) =
        observePayableData(request.referenceId, request.provider)
}
