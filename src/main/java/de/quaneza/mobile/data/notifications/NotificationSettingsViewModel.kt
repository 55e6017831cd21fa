/*
 * Exposes the notification enabled flag as a SettingsState stream and writes changes through
 * SetNotificationEnabledUseCase. After each write completes, setNotificationEnabled reloads the
 * state, even if the write failed, so observers receive the value actually stored.
 */
package de.quaneza.mobile.data.notifications

import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped

@Scoped
class NotificationSettingsViewModel constructor(
    private val getNotificationStateUseCase: GetNotificationStateUseCase,
    private val changeNotificationStateUseCase: SetNotificationEnabledUseCase
) : ViewModel() {
    private var enableDisposable : Disposable? = null
    private var changeDisposable : Disposable? = null
    /**
     * This BehaviorSubject has no default, so observers see nothing until the first load and then
     * get the latest state when they subscribe.
     */
    private val stateSubject: BehaviorSubject<SettingsState> = BehaviorSubject.create()
    val state: Observable<SettingsState> = stateSubject

    fun loadNotificationState() {
        enableDisposable?.dispose()
        enableDisposable = getNotificationStateUseCase.observeEnabled()
            .subscribe({
                    stateSubject.onNext(
                        SettingsState(
                            it
                        )
                    )
            }, { DebugLog.logException(it) })
    }

    fun setNotificationEnabled(enabled : Boolean) {
        changeDisposable?.dispose()
        changeDisposable = changeNotificationStateUseCase.changeEnabled(enabled)
            .onErrorComplete()
            .subscribe { loadNotificationState() }
    }

    class SettingsState(val isEnabled: Boolean)
}
