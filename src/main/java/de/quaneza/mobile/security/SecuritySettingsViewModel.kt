/*
 * Exposes the secure flag to the UI as SecurityState values on a BehaviorSubject that replays the
 * latest value but has none until the first load. updateSecureSettings writes the flag, starts the
 * authentication prompt, and then reloads, so subscribers see the stored value.
 */
package de.quaneza.mobile.security

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.Scoped.ClassOnly
import de.quaneza.mobile.data.util.logException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

@ClassOnly
class SecuritySettingsViewModel(
    private val changeSecureSettingsUseCase: SecuritySettings,
    private val secureUseCase: SecurityPrompt
) : ViewModel() {
    class SecurityState(isDisabled: Boolean) {
        val isDisabled = isDisabled
    }

    private val stateSubject = BehaviorSubject.create<SecurityState>()
    val state: Observable<SecurityState> = stateSubject

    private var disposable: Disposable? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun loadSecureSettings() {
        disposable?.dispose()

        // isSecureEnabled() runs synchronously here, before subscribe, and its value is emitted as
        // the state's isDisabled.
        disposable = Single.just(changeSecureSettingsUseCase.isSecureEnabled())
            .subscribe(
                { stateSubject.onNext(SecurityState(it)) },
                { it.logException() })
    }

    fun updateSecureSettings(secureEnabled: Boolean, activityAccessor: ActivityAccessor) {
        changeSecureSettingsUseCase.setSecureEnabled(secureEnabled)
        secureUseCase.authenticate(activityAccessor)
        loadSecureSettings()
    }
}
