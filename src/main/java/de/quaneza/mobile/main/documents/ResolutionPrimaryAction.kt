package de.quaneza.mobile.main.documents

/**
 * The resolution sheet's primary action: open the invoice that the resolution settles.
 */
class ResolutionPrimaryAction(private val controller: DocumentDetailController) : () -> Unit {
    override fun invoke() {
        controller.onPaymentStarted()
    }
}
