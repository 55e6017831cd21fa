/*
 * A referral deep link that keeps only its URI, with no local extra.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri

class ReferralDeepLink(uri: Uri?) : UriDeepLink(uri)
