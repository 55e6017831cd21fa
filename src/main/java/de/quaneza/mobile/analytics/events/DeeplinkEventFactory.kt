/*
 * Builds app_open events from a launch Intent by classifying it as a push notification, a launcher
 * start or a deeplink. resolveSource supplies the content type and resolveExtra the extra, and any
 * intent flagged as internal navigation yields no event.
 */
package de.quaneza.mobile.analytics.events

import android.content.Intent
import de.quaneza.mobile.deeplink.AppointmentLinks
import de.quaneza.mobile.deeplink.DeepLinks as DeeplinkFactory

object DeeplinkEventFactory {

  /**
   * Returns the event only when both source and extra are non-empty: a push intent with a deeplink
   * extra but no data resolves an empty extra, so the result is null.
   */
  @JvmStatic
  fun createValidAppOpenEvent(intent: Intent): AnalyticsEvent? {
    return AppOpenEvent(resolveSource(intent), resolveExtra(intent)).takeIf {
      !isInternalNavigation(intent) && it.hasTypeAndExtra()
    }
  }

  /**
   * The same push intent passes here and gives an event whose extra is empty.
   */
  @JvmStatic
  fun createOpenEvent(intent: Intent): AnalyticsEvent? {
    return takeIf { !isInternalNavigation(intent) && (isDeeplinkWithExtra(intent) || isDeeplink(intent)) }?.run {
      AppOpenEvent(resolveSource(intent), resolveExtra(intent))
    }
  }

  private fun resolveSource(intent: Intent): String {
    // Order matters: a deeplink extra wins over launcher, and isLauncher already excludes intents
    // that carry data.
    return when {
      isDeeplinkWithExtra(intent) -> "push_notification"
      isLauncher(intent) -> "user_action"
      isDeeplink(intent) -> "deeplink"
      else -> ""
    }
  }

  private fun resolveExtra(intent: Intent): String =
    when {
      isDeeplink(intent) or isDeeplinkWithExtra(intent) -> resolveDeeplinkPath(intent)
      isLauncher(intent) -> "launcher"
      else -> ""
    }

  private fun isDeeplink(intent: Intent) = !isDeeplinkWithExtra(intent) && intent.data != null

  private fun isInternalNavigation(intent: Intent): Boolean {
    return intent.getBooleanExtra("extra_internal_navigation", false)
  }

  private fun isLauncher(intent: Intent) = intent.action == Intent.ACTION_MAIN &&
    intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !isDeeplink(intent)

  private fun isDeeplinkWithExtra(intent: Intent) = intent.hasExtra("deeplink")

  /**
   * Appointment links report a fixed path, and other links are rebuilt with local_extra_deeplink
   * and reduced to their trackable string.
   */
  private fun resolveDeeplinkPath(intent: Intent): String {
    val uri = intent.data ?: return ""
    val firstSegment = DeeplinkFactory.segmentAt(uri.pathSegments, 0) ?: return ""

    if (firstSegment == "appointment") return AppointmentLinks.getPathSegment()

    return DeeplinkFactory.createLink(uri, firstSegment, intent.getStringExtra("local_extra_deeplink"))
      .toTrackableString()
  }
}
