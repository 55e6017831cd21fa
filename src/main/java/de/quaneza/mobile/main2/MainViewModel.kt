package de.quaneza.mobile.main2

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.main.profile.ProfileActionHandler
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Which tab the main screen shows. A deep link opens its tab and switches to the profile it
 * belongs to. A new subscriber first gets the tab shown last (without its link, so a link opens
 * once), then every change.
 */
class MainViewModel(private val profileActionHandler: ProfileActionHandler) : LegacyView {

    /**
     * [profile] is the selection that opened [tab], null when the tab was chosen on the bar.
     */
    class State(val tab: MainTab, val profile: ProfileSelection?)

    private var currentTab: MainTab? = null

    private val changes = PublishSubject.create<State>()

    val stateStream: Observable<State> = Observable.defer {
        val tab = currentTab
        if (tab == null) changes else changes.startWith(State(tab, null))
    }

    override fun getState(): Any? = currentTab

    override fun setState(state: Any?) {
        if (state is MainTab) {
            currentTab = state
        }
    }

    override fun refresh() {
    }

    fun selectTab(tab: MainTab) {
        show(tab, null)
    }

    fun resetToTimeline() {
        selectTab(MainTab.TIMELINE)
    }

    /**
     * Null, or a selection without a tab, shows the current tab (the timeline at first).
     */
    fun openDeepLink(selection: ProfileSelection?) {
        (selection as? DeepLink)?.profileId?.let { profileActionHandler.onValueChanged(it) }
        show(selection?.tab ?: currentTab ?: MainTab.TIMELINE, selection)
    }

    private fun show(tab: MainTab, selection: ProfileSelection?) {
        currentTab = tab
        changes.onNext(State(tab, selection))
    }
}
