/*
 * Contract for loading the FAQ entries of a product group, with an optional forced reload, and for
 * clearing them.
 */
package de.quaneza.mobile.data.profile.faq

import de.quaneza.mobile.data.profile.faq.FaqGateway.FaqItem
import io.reactivex.Single

interface FaqRepository {
    fun getFaqItems(productGroup: String, force: Boolean): Single<List<FaqItem>>
    fun clear()
}
