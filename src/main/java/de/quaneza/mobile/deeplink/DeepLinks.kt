/*
 * Builds https deep-link URL strings for app screens and turns an incoming Intent back into a
 * typed DeepLink. Every builder takes its host from the deeplink_host string resource; those using
 * Uri.Builder percent-encode segments and query values, while the String.format ones insert values
 * as given. Incoming links go through fromIntent, which uses extractUri; then resolve picks the
 * first path segment, and createLink maps it to a subclass, falling back to UriDeepLink when
 * nothing matches.
 */
package de.quaneza.mobile.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.AppointmentBookingInfo

object DeepLinks {
  /**
   * Intent extra holding a deep-link string; when its key is present it wins over the intent's
   * data URI in extractUri.
   */
  const val DEEPLINK_KEY = "deeplink"
  /**
   * Query parameter naming what to do on arrival, e.g. create, scan, video_consultation, add_child
   * or faq.
   */
  const val ACTION_KEY = "action"
  const val TYPE_KEY = "type"
  /**
   * Intent extra that fromIntent reads and createLink hands on unchanged to the DeepLink
   * subclasses that take a local extra.
   */
  const val LOCAL_EXTRA_DEEPLINK_KEY = "local_extra_deeplink"

  fun appointmentUrl(context: Context, id: String?, bookingInfo: AppointmentBookingInfo?): String {
    // the query is only added when an appointment id is given
    val query = if (id.isNullOrEmpty()) "" else AppointmentLinks.buildQuery(id, bookingInfo)
    return String.format(
      "https://%s/appointment%s", context.getString(
        R.string.deeplink_host
      ), query
    )
  }

  fun newChatUrl(context: Context): String {
    return String.format("https://%s/chat?${ACTION_KEY}=create", context.getString(R.string.deeplink_host))
  }

  /**
   * Produces chat/<profileId>/<conversationId>; appendPath encodes each id, so an id containing a
   * slash stays one segment.
   */
  fun chatUrl(context: Context, profileId: String, conversationId: String): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("chat")

    uriBuilder.appendPath(profileId).appendPath(conversationId)

    return uriBuilder.build().toString()
  }

  fun chatDocumentUrl(
    context: Context,
    currentProfileId: String,
    conversationId: String?,
    message: String,
    documentOwnerId: String,
    documentId: String,
    documentTitle: String
  ): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("chat")

    // Without a conversation there is no profile segment, only action=create; the document
    // parameters are added in both cases.
    if (conversationId.isNullOrEmpty()) {
      uriBuilder.appendQueryParameter(ACTION_KEY, "create")
    } else {
      uriBuilder.appendPath(currentProfileId).appendPath(conversationId)
    }

    // appendDocumentParams belongs to ChatDeepLink.DocumentQueryBuilder, so the call runs inside
    // with to bring it into scope.
    with(ChatDeepLink.DocumentQueryBuilder) {
      appendDocumentParams(uriBuilder, documentId, message, documentOwnerId, documentTitle)
    }
    return uriBuilder.build().toString()
  }

  fun videoConsultationUrl(context: Context): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("chat")

    uriBuilder.appendQueryParameter(ACTION_KEY, "video_consultation")

    return uriBuilder.build().toString()
  }

  fun fromIntent(intent: Intent?): DeepLink {
    if (intent == null) {
      // A null intent yields a link whose uri is null, and no local extra is read.
      return UriDeepLink(null)
    }
    val localExtra = intent.getStringExtra(LOCAL_EXTRA_DEEPLINK_KEY)
    val uri = extractUri(intent)
    return resolve(uri, localExtra)
  }

  @JvmOverloads
  fun documentUrl(context: Context, profileId: String?, documentId: String?, bankTransfer: Boolean = false): String {
    return String.format(
      if (bankTransfer) "https://%s/document/%s/%s?bankTransfer=true" else "https://%s/document/%s/%s",
      context.getString(R.string.deeplink_host),
      profileId,
      documentId ?: ""
    )
  }

  fun scanDocumentUrl(context: Context): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("document")

    // The action value equals DocumentDeepLink.SCAN_PATH, and the path routes to DocumentDeepLink.
    uriBuilder.appendQueryParameter(ACTION_KEY, "scan")

    return uriBuilder.build().toString()
  }

  /**
   * When resolved, createLink rewrites this /faq URL into profile?action=faq.
   */
  fun faqUrl(context: Context): String {
    return Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("faq")
      .build()
      .toString()
  }

  /**
   * The rating key reuses FeedbackDeepLink.RATING_PATH, so FeedbackDeepLink can read it back; type
   * proposal and rating 5 give feedback?type=proposal&rating=5.
   */
  fun feedbackUrl(context: Context, type: String = FeedbackDeepLink.PROPOSAL_TYPE, rating: Int? = null): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("feedback")
      .appendQueryParameter(TYPE_KEY, type)
    if (rating != null) {
      uriBuilder.appendQueryParameter(FeedbackDeepLink.RATING_PATH, rating.toString())
    }
    return uriBuilder.build().toString()
  }

  fun addChildUrl(context: Context): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("profile")

    // Gives profile?action=add_child, which createLink routes to ProfileDeepLink.
    uriBuilder.appendQueryParameter(ACTION_KEY, ProfileDeepLink.ADD_CHILD_ACTION)

    return uriBuilder.build().toString()
  }

  fun ratingUrl(context: Context): String {
    return String.format("https://%s/rating", context.getString(R.string.deeplink_host))
  }

  fun benefitsUrl(context: Context): String {
    return String.format("https://%s/benefits", context.getString(R.string.deeplink_host))
  }

  fun todoUrl(context: Context, profileId: String, todoId: String): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("todo")

    uriBuilder.appendPath(profileId)
    uriBuilder.appendPath(todoId)

    return uriBuilder.build().toString()
  }

  fun todoListUrl(context: Context, profileId: String?): String {
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority(context.getString(R.string.deeplink_host))
      .appendPath("todo")

    if (profileId != null) {
      uriBuilder.appendPath(profileId)
    }

    return uriBuilder.build().toString()
  }

  fun extractUri(intent: Intent): Uri? {
    // This checks only that the key is present, so a deeplink extra overrides intent.data even
    // when both are set.
    return if (intent.hasExtra(DEEPLINK_KEY)) {
      Uri.parse(intent.getStringExtra(DEEPLINK_KEY))
    } else {
      intent.data
    }
  }

  /**
   * A bounds-checked lookup: segments [chat, p1] with index 2 give null rather than an
   * IndexOutOfBoundsException.
   */
  fun segmentAt(segments: List<String>, index: Int): String? =
    if (index < segments.size) segments[index] else null

  fun resolve(uri: Uri?, localExtra: String?): DeepLink {
    if (uri == null) {
      // This fallback and the no-segment fallback below both drop localExtra.
      return UriDeepLink()
    }

    val pathSegments = uri.pathSegments
    val firstSegment = segmentAt(pathSegments, 0) ?:
      return UriDeepLink(uri)

    return createLink(uri, firstSegment, localExtra)
  }

  fun createLink(uri: Uri, pathSegment: String, localExtra: String?): DeepLink {
    // Only the first segment is compared, and the comparison is an exact, case-sensitive string
    // match; unmatched segments give null here.
    val link = when (pathSegment) {
      "benefits" -> UriLink(uri)
      "timeline" -> TimelineDeepLink(uri, localExtra)
      "profile" -> ProfileDeepLink(uri, localExtra)
      "chat" -> ChatDeepLink(uri, localExtra)
      "feedback" -> FeedbackDeepLink(uri)
      "referral" -> ReferralDeepLink(uri)
      // The action checkups makes TimelineDeepLink's init overwrite the inherited action.
      TimelineDeepLink.CHECKUPS_PATH -> {
        TimelineDeepLink(uri, localExtra, TimelineDeepLink.CHECKUPS_PATH)
      }
      "settings" -> SettingsDeepLink(uri, localExtra)
      "document" -> DocumentDeepLink(uri, localExtra)
      "todo" -> {
        TodoDeepLink(uri)
      }
      ProfileDeepLink.FAQ_PATH -> {
        // faq links open the profile tab with the faq action
        val faqUri = Uri.Builder()
          .scheme("https")
          .authority(uri.authority)
          .appendPath("profile")
          .appendQueryParameter(ACTION_KEY, ProfileDeepLink.FAQ_PATH)
          .build()
        ProfileDeepLink(faqUri, localExtra)
      }
      else -> null
    }
    return link ?: UriDeepLink(uri)
  }
}
