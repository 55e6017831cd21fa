package de.quaneza.mobile.data.healthcheckups

import k.c.c_2

class DeletePerformedCheckup(
    private val checkupsInteractor: CheckupRepository
) {

    /**
     * Only the id of the performed checkup is passed on. Its other fields are ignored.
     */
    fun execute(performedCheckup: PerformedCheckup): c_2 =
        checkupsInteractor.deletePerformed(performedCheckup.id)
}
