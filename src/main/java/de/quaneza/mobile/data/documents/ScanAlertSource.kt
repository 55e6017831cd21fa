/*
 * Reports whether the upload review time alert is on, as the negation of its disabled flag.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.pin2.FeatureFlags
import io.reactivex.Single

class ScanAlertSource(
    private val propertyProvider: FeatureFlags
) {
    /**
     * The flag is read once per call, so the Single never reflects later flag changes.
     */
    fun observeTimesAlertEnabled(): Single<Boolean> = Single.just(!with(propertyProvider) {
        isUploadReviewTimeAlertDisabled()
    })
}
