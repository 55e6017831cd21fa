/*
 * Backs the consent screen. Each updateConsent call emits whether consent may be enabled, and
 * markViewed records the viewed flag in storage. The state and refresh methods do nothing.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.subjects.PublishSubject

class ViewedConsentPresenter(private val viewedUseCase: ViewedStorage) : LegacyView {
    private val stateSubject: PublishSubject<ConsentState> = PublishSubject.create()

    override fun getState(): Any = Unit

    override fun setState(state: Any?) {
        // do nothing
    }

    fun observeState(): PublishSubject<ConsentState> = stateSubject

    fun updateConsent(userHasRead: Boolean, isConsentTic: Boolean) {
        // Both inputs must be true. For example, read but not ticked gives false.
        val consentEnabled: Boolean = userHasRead && isConsentTic
        stateSubject.onNext(ConsentState(consentEnabled))
    }

    fun markViewed() {
        viewedUseCase.markViewed()
    }

    override fun refresh() {
        // do nothing
    }

    class ConsentState(val consentEnabled: Boolean)
}
