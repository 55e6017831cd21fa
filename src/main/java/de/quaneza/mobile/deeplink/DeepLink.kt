package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab
import de.quaneza.mobile.main2.ProfileSelection

/**
 * A parsed app link, `https://<deeplink_host>/<type>/<profileId>/<id>?action=...`. Links with a [tab]
 * open that tab of the main screen; the others ([UriDeepLink]) have no tab of their own.
 */
open class DeepLink(
    override val tab: MainTab?,
    val data: Uri?,
    val localExtra: String?
) : ProfileSelection {

    constructor() : this(null, null, null)

    constructor(uri: Uri?) : this(null, uri, null)

    /** The `action` query parameter, e.g. "create", "scan", "faq". */
    var action: String? = data?.getQueryParameter(DeepLinks.ACTION_KEY)

    /** The id of the item that the tab opens in its detail: the link's third path segment. */
    var detail: String? = segment(2)

    /** The profile the linked item belongs to: the link's second path segment. */
    open val profileId: String?
        get() = segment(1)

    /** The linked item's id as the link holds it, whatever the link type does with it. */
    val resourceId: String?
        get() = segment(2)

    open val documentId: String?
        get() = detail

    val eventId: String?
        get() = detail

    val todoId: String?
        get() = detail

    val conversationId: String?
        get() = resourceId

    open val messageId: String?
        get() = data?.getQueryParameter(MESSAGE_KEY)

    /** The `id` query parameter that an action may carry. */
    val id: String?
        get() = data?.getQueryParameter(ID_KEY)

    /** The link's type and action for analytics, leaving out the ids it carries. */
    fun toTrackableString(): String =
        listOfNotNull(segment(0), action).distinct().joinToString("_")

    private fun segment(index: Int): String? =
        data?.let { DeepLinks.segmentAt(it.pathSegments, index) }

    private companion object {
        const val MESSAGE_KEY = "msg"
        const val ID_KEY = "id"
    }
}
