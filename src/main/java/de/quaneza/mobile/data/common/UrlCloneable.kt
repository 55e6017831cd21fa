package de.quaneza.mobile.data.common

/**
 * Contract for items that report their URL and return a copy with another URL.
 */
interface UrlCloneable{

    fun getItemUrl(): String?

    fun cloneWithUrl(url: String): UrlCloneable
}
