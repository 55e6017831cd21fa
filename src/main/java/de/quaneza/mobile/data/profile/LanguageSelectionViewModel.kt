/*
 * Drives a language picker: it loads the supported languages into a saved, replayed load state,
 * applies a chosen language code and then signals the screen through a one-shot event. Every state
 * change goes through updateState into stateSubject. The copy written to SavedStateHandle is what
 * the constructor reads back when the ViewModel is recreated. Subscriptions from both use cases
 * are held in disposables until onCleared.
 */
package de.quaneza.mobile.data.profile

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped.ClassOnly
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import de.quaneza.mobile.language.ChangeLanguageUseCase
import de.quaneza.mobile.language.LanguageItem
import de.quaneza.mobile.language.SupportedLanguagesUseCase
import java.io.Serializable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable

/**
 * ViewModel for language selection screen
 */
@ClassOnly
internal class LanguageSelectionViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val supportedLanguagesUseCase: SupportedLanguagesUseCase,
    private val changeLanguageUseCase: ChangeLanguageUseCase
) : ViewModel() {

    enum class LanguageLoadState { INITIAL, LOADING, SUCCESS, ERROR }

    /**
     * Serializable so that the whole state, including the list, can be stored in SavedStateHandle
     * under KEY_STATE.
     */
    class LanguageState(val state: LanguageLoadState, val languages: List<LanguageItem>) : Serializable

    private val disposables = CompositeDisposable()
    /**
     * A publish subject rather than a behavior subject, so a language-change event reaches only
     * current observers and is not replayed later.
     */
    private val eventSubject = PublishSubject.create<Unit>()

    private val stateSubject: BehaviorSubject<LanguageState>
    private val stateObservable: Observable<LanguageState>

    val events: Observable<Unit> get() = eventSubject

    val state: Observable<LanguageState> get() = stateObservable

    init {
        stateSubject = BehaviorSubject.createDefault(
            savedStateHandle.get<LanguageState>(KEY_STATE) ?: LanguageState(LanguageLoadState.INITIAL, emptyList())
        )
        // The state is saved only as it is delivered to a subscriber of state, so nothing is
        // written while no one observes, and each subscriber causes its own write.
        stateObservable = stateSubject.doOnNext {
            savedStateHandle[KEY_STATE] = it
        }
    }

    /**
     * Omitted arguments take the current value's fields, so passing only a load state keeps the
     * list: an error after a successful load yields ERROR with the old languages.
     */
    private fun updateState(
        state: LanguageLoadState = stateSubject.requireValue().state,
        languages: List<LanguageItem> = stateSubject.requireValue().languages
    ) {
        stateSubject.onNext(
            LanguageState(state, languages)
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun loadLanguages() {
        // LOADING is emitted before subscribing, and the previous list stays until the result
        // replaces it.
        updateState(state = LanguageLoadState.LOADING)
        supportedLanguagesUseCase.supportedLanguages()
            .subscribe(
                { onLanguagesLoaded(it) },
                { onLanguagesError(it) }
            )
            .addTo(disposables)
    }

    private fun onLanguagesLoaded(languages: List<LanguageItem>) {
        updateState(state = LanguageLoadState.SUCCESS, languages = languages)
    }

    private fun onLanguagesError(e: Throwable) {
        DebugLog.logException(e)
        updateState(state = LanguageLoadState.ERROR)
    }

    fun changeLanguage(languageCode: String) {
        changeLanguageUseCase.changeLanguage(languageCode)
            .subscribe(
                { onLanguageChanged(it) },
                { onLanguageChangeError(it) }
            )
            .addTo(disposables)
    }

    private fun onLanguageChanged(changed: Boolean) {
        if (changed) {
            // After a successful change the list is fetched again; when the use case reports
            // false, there is no reload and no event.
            loadLanguages()
            eventSubject.onNext(Unit)
        }
    }

    private fun onLanguageChangeError(e: Throwable) {
        DebugLog.logException(e)
        updateState(state = LanguageLoadState.ERROR)
    }

    companion object {
        const val KEY_STATE = "key_state"
    }
}
