/*
 * Shows the detail screen for a welcome timeline event that names the user's tariff. On view
 * creation it fetches the profile, and showWelcome then fills the toolbar, the title, the date and
 * an intro whose tariff label links to the family page. A failed fetch still shows the screen,
 * with an empty label. Args travel in a Bundle under the same keys as in the contract-start
 * screen. The single subscription is disposed before each new fetch and when the view is
 * destroyed.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import io.reactivex.disposables.Disposable
import java.util.Date

/**
 * Timeline controller for custom logic on a welcome event.
 */
class TimelineWelcomeController : TimelineDetailBaseController {

    override val trackingName: String? = null

    override val timelineLayoutRes = R.layout.timeline_welcome_controller

    /**
     * Created the first time a view is created and then reused for the controller's lifetime.
     */
    private val profileInteractorLazy: Lazy<InteractorProfileSource> = lazy {
        InteractorProfileSource(ServiceLocator2.provideProfileInteractor())
    }

    /**
     * Assigned in onViewCreated before the fetch starts, so the callbacks in showWelcome can use
     * them.
     */
    private lateinit var welcomeText: TextView
    private lateinit var titleText: TextView
    private lateinit var dateText: TextView

    private var subscription: Disposable? = null

    constructor(
        eventId: String,
        description: String?,
        title: String?,
        date: Date
    ) : super(
        BundleBuilder(Bundle())
            .putString("event_id", eventId)
            .putString(DESCRIPTION_ARG, description)
            .putString(TITLE_ARG, title)
            .putLong(DATE_ARG, date.time)
            .bundle
    )

    constructor(args: Bundle?) : super(args)

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        welcomeText = view.findViewById(R.id.welcomeText)
        titleText = view.findViewById(R.id.title)
        dateText = view.findViewById(R.id.date)

        // Disposes a leftover fetch, so only one callback can update the views.
        subscription?.dispose()
        subscription = profileInteractorLazy.value
            .fetchProfile()
            .subscribe({
                // The label of the first tariff becomes the linked word.
                val label = it.tariffs[0].label

                showWelcome(label)
            }, {
                showWelcome("")
            })
    }

    override fun onDestroyView(view: View) {
        // Disposing here stops a late result from writing into views that no longer exist.
        subscription?.dispose()
        subscription = null
        super.onDestroyView(view)
    }

    private fun onShowTariffBenefits() {
        Navigator.openFamilyPage(controllerContext)
    }

    private fun showWelcome(tariffLabel: String) {
        // Without a context no strings can be loaded, so the screen is left as it is.
        val context = controllerContext ?: return

        val description = args.getString(DESCRIPTION_ARG)
        val title = args.getString(TITLE_ARG)
        val date = Date(args.getLong(DATE_ARG))

        // welcome text
        val welcomeIntro = context.getString(R.string.Timeline_WelcomeIntro, tariffLabel)

        toolbarTitle.text = description

        // select tariff label link from welcome text
        welcomeText.movementMethod = LinkMovementMethod.getInstance()
        welcomeText.text = SpannableString(welcomeIntro).applyClickSpan(tariffLabel, { onShowTariffBenefits() })
        // As in the contract-start screen, a tap with no selected range opens the same target as
        // the link.
        welcomeText.setOnClickListener { if (welcomeText.selectionStart == welcomeText.selectionEnd) onShowTariffBenefits() }

        // other title
        titleText.text = title

        // date
        val localProvider = ServiceLocator2.provideLanguageSettings(context)

        dateText.text = RelativeDateFormatter.dayShortMonthYear(localProvider).format(date)
    }

    companion object {
        private const val DESCRIPTION_ARG = "description"
        private const val TITLE_ARG = "title"
        private const val DATE_ARG = "date"
    }
}
