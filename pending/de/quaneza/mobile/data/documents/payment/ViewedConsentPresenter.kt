package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.util.LegacyView
import k.c.f1.e_2

class ViewedConsentPresenter(private val viewedUseCase: ViewedStorage) : LegacyView {
    private val stateSubject: e_2<ConsentState> = e_2.q8()

    override fun getState(): Any = Unit

    override fun setState(state: Any?) {
        // do nothing
    }

    fun observeState(): e_2<ConsentState> = stateSubject

    /**
     * Enabled only when both are true. For example, read true with the tick false gives false.
     */
    fun updateConsent(userHasRead: Boolean, isConsentTic: Boolean) {
        val consentEnabled: Boolean = userHasRead && isConsentTic
        stateSubject.o(ConsentState(consentEnabled))
    }

    /**
     * After this, shouldShowPrompt returns false without fetching the profile.
     */
    fun markViewed() {
        viewedUseCase.markViewed()
    }

    override fun refresh() {
        // do nothing
    }

    class ConsentState(val consentEnabled: Boolean)
}
