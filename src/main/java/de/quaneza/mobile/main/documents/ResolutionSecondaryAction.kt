package de.quaneza.mobile.main.documents

/**
 * The resolution sheet's secondary action: ask a question about the resolution in the chat, with
 * the document attached.
 */
class ResolutionSecondaryAction(private val controller: DocumentDetailController) : () -> Unit {
    override fun invoke() {
        controller.onAttachmentStarted()
    }
}
