/*
 * Gathers the availability states of four document actions into one result. loadActions waits for
 * the freemium availability, the auth gate's availability and the chat support state. It adds a
 * fixed enabled state for printing and packs all four through createActions into a
 * DocumentActionResult.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.chat.ChatSupportStateProvider
import de.quaneza.mobile.data.util.FeatureState

import io.reactivex.Single

class DocumentActionsLoader(
    private val markAsPaidUseCase: FreemiumAvailabilityProvider,
    private val attachUseCase: ChatSupportStateProvider,
    private val exportUseCase: DocumentsAuthGate
) {
    private fun createActions(
        markAsPaid: FeatureState,
        export: FeatureState,
        attach: FeatureState,
        print: FeatureState
    ) = DocumentActionResult(
        markAsPaid = markAsPaid,
        export = export,
        attach = attach,
        print = print
    )

    /**
     * Single.zip emits only after all three sources succeed, and it fails if any of them errors.
     * The lambda parameters are matched to the sources by position, so reordering one list means
     * reordering the other.
     */
    fun loadActions(): Single<DocumentActionResult> =
        Single.zip(markAsPaidUseCase.observeAvailability(), exportUseCase.observeAvailability(), attachUseCase.getChatSupportState(),
            // printing is always available
            Single.just(FeatureState.ENABLED)
        ) { markAsPaid,
            export,
            attach,
            print ->
            createActions(markAsPaid, export, attach, print)
        }

    data class DocumentActionResult(
        val markAsPaid: FeatureState,
        val export: FeatureState,
        val attach: FeatureState,
        val print: FeatureState
    )
}
