package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.todos.ExpatAvailabilityUseCase
import de.quaneza.mobile.data.todos.ToDoRepository
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/**
 * The number of open to-dos of the selected profile. To-dos exist only for profiles that have
 * them available; for the others the count is 0.
 */
class TodosCountUseCase(
    private val profileManager: ProfileRepository,
    private val scheduler: ToDoRepository,
    private val expatAvailability: ExpatAvailabilityUseCase,
    private val pushSource: PushDataSource?
) {

    private val refreshes = PublishSubject.create<Unit>()

    /**
     * Counts once on subscription and again on every [refresh], to-do push and profile switch.
     * A failed count is logged and reported as 0.
     */
    fun getOpenTodos(): Observable<Int> {
        val todoPushes = pushSource?.observePushData()
            ?.filter { it.pushType == PushDataSource.PushType.TODO }
            ?.map { Unit }
            ?: Observable.never()
        return Observable.merge(profileManager.getPrimaryProfileId().map { Unit }, refreshes, todoPushes)
            .switchMapSingle { countOpen() }
    }

    fun refresh() {
        refreshes.onNext(Unit)
    }

    private fun countOpen(): Single<Int> =
        expatAvailability.observeAvailability()
            .flatMap { availability ->
                if (!availability.isAvailable) {
                    Single.just(0)
                } else {
                    profileManager.getPrimaryProfileId().take(1).singleOrError()
                        .flatMap { profileId -> scheduler.getOpenToDosCount(profileId) }
                        .map { it.count }
                }
            }
            .onErrorReturn { error ->
                DebugLog.logException(error)
                0
            }
}
