/*
 * Shows the available languages as a list and switches the app language when one is picked. The
 * view model's state stream rebuilds the list adapter each time it emits, and its events stream
 * signals a finished change, after which ServiceLocator2 is cleared and the activity recreated. A
 * choice arrives through LanguageSelectionListener as a title string resource, which is mapped
 * back to a language code before it reaches the view model. Subscriptions are added to disposables
 * in onViewCreated and cleared in onDestroyView.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.LanguageChangeEvent
import de.quaneza.mobile.data.profile.LanguageSelectionViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.viewModelFor
import io.reactivex.disposables.CompositeDisposable

class LanguageController(args: Bundle? = null)
    : ProfileDetailController(args), LanguageSelectionListener {

    private lateinit var pbLang: ProgressBar
    private lateinit var rvLanguages: RecyclerView
    override val trackingName: String = "language_switch"
    private var disposables = CompositeDisposable()

    private val viewModel by viewModelFor<LanguageSelectionViewModel> {
        ServiceLocator3.secureViewModelFactory(this)
    }

    private fun bindViewModel() {
        viewModel.state.subscribe(::onStateChanged).addTo(disposables)
        viewModel.events.subscribe(::onLanguageChanged).addTo(disposables)
    }

    private fun onStateChanged(languageState: LanguageSelectionViewModel.LanguageState) {
        val isRefreshing = languageState.state == LanguageSelectionViewModel.LanguageLoadState.LOADING
        pbLang.setVisible(isRefreshing)
        // Sorting by code puts de before en whatever order the view model delivers; any code other
        // than de or en gets 0 as both title and icon.
        val items = languageState.languages
                .sortedBy { (langCode, _) -> langCode }
                .map { (langCode, selected) ->

                val title = when (langCode) {
                    "de" -> R.string.Profile_Language_DE_Title
                    "en" -> R.string.Profile_Language_EN_Title
                    else -> 0
                }

                val icon = when (langCode) {
                    "de" -> R.drawable.ic_flag_de
                    "en" -> R.drawable.ic_flag_en
                    else -> 0
                }

            LanguageOption(title, icon, selected)
        }
        // A new adapter is set for each state, so the selected flags always reflect the latest
        // emission.
        rvLanguages.adapter = ProfileLanguageAdapter(items, this)
    }

    private fun onLanguageChanged(unit: Unit) {
        DebugLog.debug("Restarting activity After language change.")
        // ServiceLocator2 is cleared before the activity is recreated, so the new activity starts
        // without its earlier contents.
        ServiceLocator2.clearAll()
        activity?.recreate()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.profile_language_controller, container, false)
    }

    override fun getSubmitTitleResId(): Int
        = R.string.Profile_Language

    override fun onLanguageSelected(languageId: Int) {
        // Clicks arriving while the controller is being destroyed change nothing.
        if (isBeingDestroyed) {
            return
        }
        // The title resource doubles as the language id: Profile_Language_EN_Title maps to "en",
        // and any other id returns before the change and the analytics event.
        val language = when (languageId) {
            R.string.Profile_Language_DE_Title -> "de"
            R.string.Profile_Language_EN_Title -> "en"
            else -> return
        }
        viewModel.changeLanguage(language)
        AnalyticsTracker.get(applicationContext)
            .logEvent(LanguageChangeEvent(language))
    }

    override fun onViewCreated(view: View, context: Context) {
        pbLang = view.findViewById(R.id.pbLang)
        rvLanguages = view.findViewById(R.id.rvLanguages)
        bindViewModel()
        viewModel.loadLanguages()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // clear, unlike dispose, leaves the CompositeDisposable usable, so bindViewModel can add
        // to it again when a new view is created.
        disposables.clear()
    }
}
