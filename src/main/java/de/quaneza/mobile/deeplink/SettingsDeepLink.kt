/*
 * A deep link that targets the profile settings tab and keeps the local extra.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab

class SettingsDeepLink(data: Uri, localExtra: String?) : DeepLink(MainTab.PROFILE_SETTINGS, data, localExtra)
