/*
 * Records the checkup fixed at construction as performed: epoch milliseconds become a Date, passed
 * with the checkup's id to the repository.
 */
package de.quaneza.mobile.data.healthcheckups

import java.util.Date
import io.reactivex.Completable

class AddPerformedCheckup(
    private val checkupId: String,
    private val checkupsInteractor: CheckupRepository
) {

    fun executeAt(millis: Long): Completable {
        val date = Date(millis)
        return checkupsInteractor.markPerformed(checkupId, date)
    }
}
