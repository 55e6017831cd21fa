package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.DocumentsInteractor
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import k.c.b0
import k.c.f1.b_2
import k.c.f1.e_2
import k.c.u0.c_2
import java.io.Serializable

class PaymentPresenter constructor(
    private val documentsInteractor: DocumentsInteractor,
    private val paymentInteractor: GiniTokenInteractor,
    private val supportsPayment: PayableChecker
) : LegacyView {


    private var documentSubscription: c_2? = null
    private var paymentSubscription: c_2? = null

    private val stateSubject: b_2<State> =
        b_2.r8(State.Initial)
    private val transitionSubject: e_2<Transition> = e_2.q8()

    private var profileId: String? = null
    private var documentId: String? = null

    /**
     * Ends both subscriptions. They restart only when loadDocument or subscribeToTokens is called
     * again.
     */
    override fun refresh() {
        documentSubscription?.j()
        disposePaymentSubscription()
    }

    /**
     * Saved as a (profileId, documentId) pair. setState casts back to exactly this shape, so both
     * must change together.
     */
    override fun getState(): Any = profileId to documentId

    override fun setState(state: Any?) {
        @Suppress("UNCHECKED_CAST")
        val pair = state as Pair<String?, String?>

        // Restored ids let token events be matched even before a document is loaded again.
        profileId=pair.first
        documentId=pair.second
    }

    fun getStates(): b0<State> = stateSubject

    fun getTransitions(): b0<Transition> = transitionSubject

    fun subscribeToTokens() {
        paymentSubscription = paymentInteractor.observeDocuments().H5(
            { (docId, profileId) ->
                val pid = this.profileId ?: return@H5
                val did = this.documentId ?: return@H5
                // Begin fires only when both the profile and the document match the ones held
                // here.
                if (pid == profileId && did == docId) {
                    transitionSubject.o(Transition.Begin(pid, did))
                }
            },
            DebugLog::logException
        )
    }

    fun onPayClicked() {
        val currentState = stateSubject.s8()
        // Clicks in any state other than PayableState are ignored.
        when (currentState) {
            is State.PayableState -> transitionSubject.o(
                Transition.Pay(
                    currentState.profileId,
                    currentState.docId,
                    currentState.payRef
                )
            )
        }
    }

    fun disposePaymentSubscription() {
        paymentSubscription?.j()
    }

    fun loadDocument(documentId: String) {
        documentSubscription?.j()
        documentSubscription = documentsInteractor.getDocument(documentId)
            .c0 { document ->
                supportsPayment.isPayable(document).u0 { document to it }
            }
            .c1({ (document, isPayable) ->
                this.profileId = document.profileId
                // Ids are stored before the state is emitted, so later token events for this
                // document pass the check in subscribeToTokens.
                this.documentId = document.id
                val newState = when {
                    // A payable document must carry paymentData. Otherwise the !! throws and no
                    // new state is emitted.
                    isPayable -> State.PayableState(
                        document.profileId,
                        document.id,
                        document.paymentData!!.reference
                    )
                    else -> State.NotPayableState
                }
                stateSubject.o(newState)
            }, DebugLog::logException)
    }

    sealed class State : Serializable {

        object Initial : State()

        object UnavailableState : State()

        object NotPayableState : State()

        class PayableState internal constructor(
            val profileId: String,
            val docId: String,
            val payRef: String
        ) : State()
    }

    sealed class Transition {

        internal class Begin(val profileId: String, val docId: String) : Transition()

        internal class Pay(val profileId: String, val docId: String, val payRef: String) : Transition()
    }
}
