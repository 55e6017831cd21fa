package de.quaneza.mobile.support

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.MailTo
import android.net.Uri
import android.provider.CalendarContract
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import de.quaneza.mobile.appointment.AppointmentActivity
import de.quaneza.mobile.data.healthcheckups.AppointmentBookingInfo
import de.quaneza.mobile.data.timeline.Location
import de.quaneza.mobile.deeplink.AppointmentLinks
import de.quaneza.mobile.deeplink.DeepLinks
import de.quaneza.mobile.deeplink.FeedbackDeepLink
import de.quaneza.mobile.deeplink.UriDeepLink
import de.quaneza.mobile.main.DeeplinkActivity
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.rating.RateActivity
import java.io.Serializable
import java.util.Date

/**
 * Opens screens of the app (through its deep links) and of other apps (browser, phone, mail, maps, calendar,
 * store). Links of the app's own host open inside the app: links of a main-screen tab in [MainActivity],
 * appointment links in [AppointmentActivity], the other known links (to-dos, feedback, referral, benefits) in
 * [DeeplinkActivity]; any other link opens in the browser. A null context opens nothing.
 */
object Navigator {

    private const val TIMELINE_PATH = "timeline"
    private const val CHAT_PATH = "chat"
    private const val PROFILE_PATH = "profile"
    private const val MESSAGE_KEY = "msg"

    @JvmStatic
    fun openUrl(context: Context?, url: String?) {
        context ?: return
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        if (uri.host == context.getString(R.string.deeplink_host)) {
            openAppLink(context, uri)
        } else {
            openBrowser(context, url)
        }
    }

    @JvmStatic
    fun openUrlResource(context: Context?, @StringRes urlRes: Int) {
        context ?: return
        openUrl(context, context.getString(urlRes))
    }

    @JvmStatic
    fun openBrowser(context: Context?, url: String?) {
        context ?: return
        if (url.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun openPlayStoreByResource(context: Context?, @StringRes urlRes: Int) {
        context ?: return
        openBrowser(context, context.getString(urlRes))
    }

    @JvmStatic
    fun openAppInStore(context: Context?) {
        context ?: return
        val packageName = context.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        if (!start(context, market)) {
            openBrowser(context, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }

    @JvmStatic
    fun dialPhone(context: Context?, phoneNumber: String?) {
        context ?: return
        if (phoneNumber.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)))
    }

    /**
     * Whether the device can place a phone call (has telephony and a dialer).
     */
    @JvmStatic
    fun canPlaceCall(context: Context): Boolean {
        val dial = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "", null))
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
            dial.resolveActivity(context.packageManager) != null
    }

    @JvmStatic
    fun sendEmail(context: Context?, mailTo: MailTo) {
        context ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, mailTo.to?.split(',')?.map { it.trim() }?.toTypedArray() ?: emptyArray())
        mailTo.cc?.let { intent.putExtra(Intent.EXTRA_CC, it.split(',').map { cc -> cc.trim() }.toTypedArray()) }
        mailTo.subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        mailTo.body?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        start(context, intent)
    }

    @JvmStatic
    fun composeEmail(context: Context?, address: String?) {
        context ?: return
        if (address.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)))
    }

    /**
     * Opens the location in a maps app, with [label] as the marker's name.
     */
    @JvmStatic
    fun openMap(context: Context?, location: Location?, label: String?) {
        context ?: return
        location ?: return
        val position = "${location.latitude},${location.longitude}"
        val query = if (label.isNullOrBlank()) position else "$position(${label})"
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$position?q=${Uri.encode(query)}")))
    }

    /**
     * Opens the calendar app at the given date.
     */
    @JvmStatic
    fun openCalendarDate(context: Context?, date: Date?) {
        context ?: return
        date ?: return
        val uri = CalendarContract.CONTENT_URI.buildUpon()
            .appendPath("time")
            .appendPath(date.time.toString())
            .build()
        start(context, Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Opens the calendar app's form for a new event, filled in with the given values.
     */
    @JvmStatic
    fun addCalendarEvent(
        context: Context?,
        title: String?,
        description: String?,
        location: String?,
        beginTimeMillis: Long,
        endTimeMillis: Long
    ) {
        context ?: return
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTimeMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeMillis)
        start(context, intent)
    }

    /**
     * Opens the main screen, with a deep link to show and the sign-in state to start at when signed out.
     */
    @JvmStatic
    fun openMain(context: Context?, deepLink: String?, signInState: Serializable?) {
        context ?: return
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        deepLink?.let { intent.putExtra(DeepLinks.DEEPLINK_KEY, it) }
        signInState?.let { intent.putExtra(MainActivity.EXTRA_SIGNIN_OPEN_KEY, it) }
        start(context, intent)
    }

    /** The main screen's first tab, the timeline. */
    @JvmStatic
    fun openHomePage(context: Context?) {
        context ?: return
        openAppLink(context, appLink(context, TIMELINE_PATH).build())
    }

    /** The benefits of the family's tariffs. */
    @JvmStatic
    fun openFamilyPage(context: Context?) {
        context ?: return
        openUrl(context, DeepLinks.benefitsUrl(context))
    }

    /** The chat tab with the conversations. */
    @JvmStatic
    fun openInbox(context: Context?) {
        context ?: return
        openAppLink(context, appLink(context, CHAT_PATH).build())
    }

    @JvmStatic
    fun openProfile(context: Context?, profileId: String?) {
        context ?: return
        val builder = appLink(context, PROFILE_PATH)
        profileId?.let { builder.appendPath(it) }
        openAppLink(context, builder.build())
    }

    @JvmStatic
    fun openFaq(context: Context?) {
        context ?: return
        openUrl(context, DeepLinks.faqUrl(context))
    }

    /**
     * Starts a new chat with [message] as its first message.
     */
    @JvmStatic
    fun openChat(context: Context?, message: String?) {
        context ?: return
        val uri = Uri.parse(DeepLinks.newChatUrl(context)).buildUpon()
        message?.let { uri.appendQueryParameter(MESSAGE_KEY, it) }
        openAppLink(context, uri.build())
    }

    @JvmStatic
    fun openConversation(context: Context?, profileId: String, conversationId: String) {
        context ?: return
        openUrl(context, DeepLinks.chatUrl(context, profileId, conversationId))
    }

    @JvmStatic
    fun openDocument(context: Context?, profileId: String?, documentId: String?, bankTransfer: Boolean) {
        context ?: return
        openUrl(context, DeepLinks.documentUrl(context, profileId, documentId, bankTransfer))
    }

    /**
     * Opens the chat (the given conversation, or a new one without it) with the document attached and
     * [message] to send with it.
     */
    @JvmStatic
    fun openDocumentShare(
        context: Context?,
        currentProfileId: String?,
        conversationId: String?,
        message: String?,
        documentOwnerId: String?,
        documentId: String?,
        documentTitle: String?
    ) {
        context ?: return
        openUrl(
            context,
            DeepLinks.chatDocumentUrl(
                context,
                currentProfileId.orEmpty(),
                conversationId,
                message.orEmpty(),
                documentOwnerId.orEmpty(),
                documentId.orEmpty(),
                documentTitle.orEmpty()
            )
        )
    }

    @JvmStatic
    fun openTodo(context: Context?, profileId: String, todoId: String) {
        context ?: return
        openUrl(context, DeepLinks.todoUrl(context, profileId, todoId))
    }

    @JvmStatic
    fun openTodoList(context: Context?, profileId: String?) {
        context ?: return
        openUrl(context, DeepLinks.todoListUrl(context, profileId))
    }

    /**
     * Opens the appointment booking for the profile, started with the booking info when there is one.
     */
    @JvmStatic
    fun openBooking(context: Context?, profileId: String, bookingInfo: AppointmentBookingInfo?) {
        context ?: return
        openAppLink(context, Uri.parse(DeepLinks.appointmentUrl(context, profileId, bookingInfo)))
    }

    @JvmStatic
    fun openCalculatePremium(context: Context?) = openUrlResource(context, R.string.Tariffs_CalculatePremium_Url)

    /**
     * Opens the feedback form, with the rating given (null for a proposal without rating).
     */
    @JvmStatic
    fun openProposalRating(context: Context?, rating: Int?) {
        context ?: return
        openUrl(context, DeepLinks.feedbackUrl(context, FeedbackDeepLink.PROPOSAL_TYPE, rating))
    }

    /**
     * Opens the app's rating prompt.
     */
    @JvmStatic
    fun openRating(context: Context?) {
        context ?: return
        start(context, Intent(context, RateActivity::class.java))
    }

    private fun appLink(context: Context, path: String): Uri.Builder =
        Uri.Builder()
            .scheme("https")
            .authority(context.getString(R.string.deeplink_host))
            .appendPath(path)

    private fun openAppLink(context: Context, uri: Uri) {
        val link = DeepLinks.resolve(uri, null)
        when {
            uri.pathSegments.firstOrNull() == AppointmentLinks.getPathSegment() ->
                start(context, Intent(context, AppointmentActivity::class.java).setData(uri))
            link.tab != null -> openMain(context, uri.toString(), null)
            link.javaClass != UriDeepLink::class.java ->
                start(context, Intent(context, DeeplinkActivity::class.java).setData(uri))
            else -> openBrowser(context, uri.toString())
        }
    }

    /**
     * Returns false when no app on the device handles the intent.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

fun openProposalRating(context: Context, rating: Int?) = Navigator.openProposalRating(context, rating)

fun openAccountPage(context: Context) = Navigator.openRating(context)
