/*
 * Deletes a performed checkup through the repository, identifying it only by the object's id.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Completable

class DeletePerformedCheckup(
    private val checkupsInteractor: CheckupRepository
) {

    fun execute(performedCheckup: PerformedCheckup): Completable =
        checkupsInteractor.deletePerformed(performedCheckup.id)
}
