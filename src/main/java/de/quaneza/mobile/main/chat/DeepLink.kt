/*
 * Extension functions that classify link strings from chat messages: voucher links that carry a
 * code parameter, review links with a fixed two-segment path and a p parameter, and a combined
 * in-app handling check.
 */
@file:JvmName("ChatMessageLinks")

package de.quaneza.mobile.main.chat

import android.net.Uri

fun String.extractVoucherCode() = Uri.parse(this).getQueryParameter("code")

fun String.isTrustpilotReviewLink(): Boolean {
    val uri = Uri.parse(this)

    if (uri.authority != null) {
        if (uri.authority!!.endsWith("trustpilot.com")
                && uri.pathSegments.size >= 2
                && uri.pathSegments[0] == "evaluate-bgl"
                && uri.pathSegments[1] == "insurer.example"
                && uri.getQueryParameter("p") != null) {
            return true
        }
    }

    return false
}

fun String.isVoucherLink(): Boolean {
    val uri = Uri.parse(this)

    if (uri.authority != null) {
        if (uri.authority!!.endsWith("eedoctors.com")
                && uri.lastPathSegment == "voucher"
                && uri.getQueryParameter("code") != null) {
            return true
        }
    }

    return false
}

/**
 * Once the review link is consumed, voucher links also return false, because the flag
 * short-circuits both checks.
 */
fun String.isDeepLinkToHandle(isTrustpilotReviewLinkConsumed: Boolean): Boolean =
        !isTrustpilotReviewLinkConsumed && (isVoucherLink() || isTrustpilotReviewLink())
