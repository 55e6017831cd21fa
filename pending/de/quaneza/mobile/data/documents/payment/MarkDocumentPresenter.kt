package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.MarkAsPaidUseCase
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import k.c.b0
import k.c.f1.e_2
import k.c.u0.c_2

class MarkDocumentPresenter(
        private val docId: String,
        private val profileId: String,
        private val markDocUseCase: MarkAsPaidUseCase
) : LegacyView {
    private var subscription: c_2? = null
    private val stateSubject: e_2<MarkDocumentState> = e_2.q8()

    /**
     * No state is saved or restored; setState ignores its input.
     */
    override fun getState(): Any = Unit

    fun observeState(): b0<MarkDocumentState> = stateSubject

    fun markDocument(markAsPaid: Boolean) {
        // Declining does not call the use case and reports MarkedState straight away.
        if (!markAsPaid) {
            stateSubject.o(MarkDocumentState.MarkedState(docId, profileId))
            return
        }

        subscription?.j()
        subscription = markDocUseCase.execute(docId, profileId, markAsPaid)
                .Q(this::onMarkStarted)
                .K0(this::onMarkSucceeded, this::onMarkFailed)
    }

    /**
     * Emits MarkingState when the request starts; the disposable argument is unused.
     */
    private fun onMarkStarted(disposable: c_2) {
        stateSubject.o(MarkDocumentState.MarkingState)
    }

    private fun onMarkSucceeded() {
        stateSubject.o(MarkDocumentState.MarkedState(docId, profileId))
    }

    /**
     * Errors are logged and turned into FailedState rather than passed on.
     */
    private fun onMarkFailed(throwable: Throwable) {
        DebugLog.logException(throwable)
        stateSubject.o(MarkDocumentState.FailedState)
    }

    override fun refresh() {
        subscription?.j()
    }

    override fun setState(state: Any?) {
        // do nothing
    }

    sealed class MarkDocumentState {
        object InitialState : MarkDocumentState()

        object MarkingState : MarkDocumentState()

        object FailedState : MarkDocumentState()

        /**
         * Emitted both on success and when marking is declined; it is open so it can be
         * subclassed.
         */
        open class MarkedState(val docId: String, val profileId: String) : MarkDocumentState()
    }
}
