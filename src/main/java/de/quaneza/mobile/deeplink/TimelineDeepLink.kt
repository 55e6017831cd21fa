/*
 * A deep link for the timeline tab; a non-null action, such as checkups from createLink,
 * overwrites the inherited action after base construction.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab

class TimelineDeepLink(data: Uri,
                       localExtra: String?,
                       action: String? = null) : DeepLink(MainTab.TIMELINE, data, localExtra) {
  companion object {
    const val CHECKUPS_PATH = "checkups"
  }

  init {
    if (action != null) {
      this.action = action
    }
  }
}
