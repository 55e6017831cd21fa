package de.quaneza.mobile.settings

import de.quaneza.mobile.BuildConfig
import de.quaneza.mobile.pin2.BuildConfigProvider

/**
 * The build's values that AppProperties hands on: version name, flavor and the website that
 * referral links point to.
 */
class ReferralSettings : BuildConfigProvider {

    override fun getAppVersion(): String = BuildConfig.VERSION_NAME

    override fun getBuildFlavor(): String = BuildConfig.FLAVOR

    override fun getBaseUrl(): String = "https://${BuildConfig.WEBSITE_HOST}/"
}
