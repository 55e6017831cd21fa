/*
 * Tariff description whose url can be read and swapped through UrlCloneable.
 */
package de.quaneza.mobile.data.tariff

import androidx.annotation.Keep

import de.quaneza.mobile.data.common.UrlCloneable

import java.io.Serializable

@Keep
data class TariffClass(

    val name: String,

    val summary: String,

    val type: String,

    val icon: String,

    val url: String,

    val categoryId: String
) : Serializable, UrlCloneable {

    override fun getItemUrl(): String? =
        url

    /**
     * copy returns a new TariffClass, and the receiver keeps its old url.
     */
    override fun cloneWithUrl(newUrl: String): UrlCloneable =
        copy(url = newUrl)
}
