package de.quaneza.mobile.data.notifications

import androidx.lifecycle.w0
import k.c.b0
import k.c.f1.b_2
import k.c.u0.c_2
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scopes.Scoped

@Scoped
class NotificationSettingsViewModel constructor(
    private val getNotificationStateUseCase: GetNotificationStateUseCase,
    private val changeNotificationStateUseCase: SetNotificationEnabledUseCase
) : w0() {
    private var enableDisposable : c_2? = null
    private var changeDisposable : c_2? = null
    private val stateSubject: b_2<SettingsState> = b_2.q8()
    val state: b0<SettingsState> = stateSubject

    fun loadNotificationState() {
        // An earlier read is disposed first so only the latest one updates the state.
        enableDisposable?.j()
        enableDisposable = getNotificationStateUseCase.observeEnabled()
            .c1({
                    stateSubject.o(
                        SettingsState(
                            it
                        )
                    )
            }, { DebugLog.logException(it) })
    }

    fun setNotificationEnabled(enabled : Boolean) {
        // A previous pending change is disposed first; its callback reloads the state so the view
        // shows the stored flag.
        changeDisposable?.j()
        changeDisposable = changeNotificationStateUseCase.changeEnabled(enabled)
            .r0()
            .J0 { loadNotificationState() }
    }

    class SettingsState(val isEnabled: Boolean)
}
