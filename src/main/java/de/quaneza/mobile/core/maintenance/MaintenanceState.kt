package de.quaneza.mobile.core.maintenance

import de.quaneza.mobile.data.auth.AuthInteractor
import io.reactivex.Observable

/**
 * Whether the backend is down for maintenance, as far as the app can tell.
 */
sealed class MaintenanceState {
    /** Nothing points at maintenance. */
    object Inactive : MaintenanceState()

    /** The server answered with a server error (5xx), which it does while under maintenance. */
    object Active : MaintenanceState()
}

/**
 * Inactive first, then Active on each server error that the session's token requests meet.
 */
fun AuthInteractor.observeMaintenanceState(): Observable<MaintenanceState> =
    errorStream().map<MaintenanceState> { MaintenanceState.Active }.startWith(MaintenanceState.Inactive)
