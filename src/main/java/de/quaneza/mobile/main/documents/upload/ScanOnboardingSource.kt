/*
 * Reports the scan onboarding as busy until an interaction with the onboarding scan view has been
 * recorded; the value is read once, when observeBusy is called.
 */
package de.quaneza.mobile.main.documents.upload

import de.quaneza.mobile.R
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.data.documents.DocumentProcessingStatus
import io.reactivex.Single

/** Implementation of [DocumentProcessingStatus] for scanning onboarding */
class ScanOnboardingSource(private val interactions: InteractionsRecorder) : DocumentProcessingStatus {

    override fun observeBusy(): Single<Boolean> =
        Single.just(!interactions.hasAny(R.string.inter_view_onboarding_scan))
}
