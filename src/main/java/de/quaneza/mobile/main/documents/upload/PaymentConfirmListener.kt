package de.quaneza.mobile.main.documents.upload

/**
 *  Callback interface is called by [PaymentConfirmDialog] with user's choice.
 */
fun interface PaymentConfirmListener {
    /**
     * true only for the yes button. No and cancel give false.
     */
    fun onConfirm(confirmed: Boolean)
}
