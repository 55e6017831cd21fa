package de.quaneza.mobile.main.documents.upload

/**
 *  Callback interface is called by [PrimaryDoctorConfirmDialog] with user's choice.
 */
fun interface PrimaryDoctorConfirmListener {
    /**
     * true for yes, false for no. It is not called on cancel.
     */
    fun onConfirm(confirmed: Boolean)
}
