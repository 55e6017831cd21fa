/*
 * Shows the detail screen for a contract-start timeline event. The public constructor packs event
 * id, description, title and date into a Bundle, and the Bundle constructor rebuilds the
 * controller from those args. onViewCreated reads them back to fill the toolbar, the title and a
 * formatted date. The intro text gets a clickable chat-title span and a view-wide click, and both
 * open the inbox.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import java.util.Date

/**
 * Controller with custom logic for the contract start event.
 */
class TimelineContractStartController : TimelineDetailBaseController {

    override val trackingName: String? = null

    /**
     * Stores the date as epoch milliseconds; the keys match the companion constants read in
     * onViewCreated, so both must change together.
     */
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

    /**
     * Used when the controller is recreated from its saved args.
     */
    constructor(args: Bundle?) : super(args)

    private fun onShowConcierge() {
        Navigator.openInbox(controllerContext)
    }

    override val timelineLayoutRes = R.layout.timeline_contract_start_controller

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        val welcomeView = view.findViewById<TextView>(R.id.welcomeText)
        val titleView = view.findViewById<TextView>(R.id.title)
        val dateView = view.findViewById<TextView>(R.id.date)

        val description = args.getString(DESCRIPTION_ARG)
        val title = args.getString(TITLE_ARG)
        // A missing date key yields 0 from getLong, which becomes the start of the epoch.
        val date = Date(args.getLong(DATE_ARG))

        // text related to chat (concierge) for the word to be made clickable / linked
        val chatTitle = context.getString(R.string.Chat_Title)

        val contractStartIntro = context.getString(R.string.Timeline_ContractStartIntro)

        toolbarTitle.text = description

        // select "chat title" link from text
        welcomeView.movementMethod = LinkMovementMethod.getInstance()
        welcomeView.text = SpannableString(contractStartIntro).applyClickSpan(chatTitle, { onShowConcierge() })
        // A tap with no selected range, where selectionStart equals selectionEnd, also opens the
        // inbox; while a range is selected the tap is ignored.
        welcomeView.setOnClickListener { if (welcomeView.selectionStart == welcomeView.selectionEnd) onShowConcierge() }

        titleView.text = title

        // date
        val localProvider = ServiceLocator2.provideLanguageSettings(context)

        // The format follows the user's language settings from the service locator.
        dateView.text = RelativeDateFormatter.dayShortMonthYear(localProvider).format(date)
    }

    companion object {
        private const val DESCRIPTION_ARG = "description"
        private const val TITLE_ARG = "title"
        private const val DATE_ARG = "date"
    }
}
