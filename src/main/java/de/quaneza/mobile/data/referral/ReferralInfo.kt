/*
 * Plain holder of a campaign flag and two Money amounts, kept by shrinkers.
 */
package de.quaneza.mobile.data.referral

import androidx.annotation.Keep

import de.quaneza.mobile.data.common.Money

@Keep
class ReferralInfo(

    val isCampaignOngoing: Boolean,

    val fullCoverage: Money,

    val topUp: Money
)
