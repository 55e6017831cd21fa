// Stand-in for the payment SDK's GiniHealth (net.melviren.android.health.sdk, no registry serves the SDK): the
// payment service that the app hands a document's payment reference for review. It takes the reference only with a
// valid session from the app's session manager, shows it in its review fragment (review.r_2), lists no banking app
// and so never starts a payment: its payment state reports a payment as done only when a test calls
// reportPaymentDone. It extracts no payment details from documents, so it finds none payable by itself.
package net.melviren.android.health.sdk

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import bolts.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import n.a.a.a.a.m.m_2
import java.util.concurrent.CancellationException
import n.a.a.a.a.m.l_2 as Session
import n.a.a.b.a.l_2 as HealthApi

class GiniHealth(api: HealthApi) {

    private val sessionManager: m_2 = api.sessionManager

    private val paymentStates = MutableSharedFlow<b_2>(extraBufferCapacity = 16)

    private val reviewedDocument = MutableStateFlow<String?>(null)

    /** The payment reference under review, null before one was set. */
    internal val documentUnderReview: StateFlow<String?> get() = reviewedDocument

    /**
     * Keeps the reference under review in the saved state of [owner], so a review that the system recreates shows it
     * again. The stand-in does its work in its callers' coroutines and needs no [scope] of its own.
     */
    fun q(owner: SavedStateRegistryOwner, scope: CoroutineScope) {
        val registry = owner.savedStateRegistry
        registry.unregisterSavedStateProvider(STATE_KEY)
        registry.registerSavedStateProvider(STATE_KEY) {
            Bundle().apply { putString(KEY_DOCUMENT, reviewedDocument.value) }
        }
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_CREATE) {
                    source.lifecycle.removeObserver(this)
                    registry.consumeRestoredStateForKey(STATE_KEY)?.getString(KEY_DOCUMENT)?.let { reviewedDocument.value = it }
                }
            }
        })
    }

    /** Takes [documentId] (the document's payment reference) for review; fails without a valid session. */
    suspend fun o(documentId: String) {
        withContext(Dispatchers.IO) { requireSession() }
        reviewedDocument.value = documentId
    }

    /** Whether the document can be paid through the service: the stand-in extracts no payment details, so no. */
    suspend fun b(documentId: String): Boolean {
        withContext(Dispatchers.IO) { requireSession() }
        return false
    }

    /** The payment state: a [b_2.d_2] when a payment was handed to a bank. */
    fun g(): Flow<b_2> = paymentStates

    /** The banking apps installed that can take a payment: none. */
    fun d(packageManager: PackageManager): List<ResolveInfo> = emptyList()

    /**
     * For tests only, the one way a payment is reported: the payment of the reference under review was handed to
     * the bank [bankName].
     */
    fun reportPaymentDone(bankName: String) {
        val reference = checkNotNull(reviewedDocument.value) { "no document under review" }
        paymentStates.tryEmit(b_2.d_2(PaymentRequest(BankApp(bankName), reference)))
    }

    private fun requireSession(): Session {
        val task: Task<Session> = sessionManager.a()
        task.waitForCompletion()
        if (task.isCancelled) throw CancellationException("session request cancelled")
        if (task.isFaulted) throw task.error
        val session = task.result ?: throw IllegalStateException("no session")
        check(!session.d()) { "session expired" }
        return session
    }

    /** Payment state. */
    sealed class b_2 {
        /** A payment was handed to a bank: [a] is its request. */
        class d_2(private val request: PaymentRequest) : b_2() {
            fun a(): PaymentRequest = request
        }
    }

    /** A payment request: [e] the bank it went to, [f] the payment reference it pays. */
    class PaymentRequest(private val bankApp: BankApp, private val reference: String) {
        fun e(): BankApp = bankApp
        fun f(): String = reference
    }

    /** A banking app: [m] its name. */
    class BankApp(private val name: String) {
        fun m(): String = name
    }

    private companion object {
        const val STATE_KEY = "net.melviren.android.health.sdk.GiniHealth"
        const val KEY_DOCUMENT = "document"
    }
}
