/*
 * A deep link for the profile tab; its constants hold the faq and add_child action values.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab

class ProfileDeepLink(data: Uri, localExtra: String?) : DeepLink(MainTab.PROFILE, data, localExtra) {
  companion object {
    const val FAQ_PATH = "faq"
    const val ADD_CHILD_ACTION = "add_child"
  }
}
