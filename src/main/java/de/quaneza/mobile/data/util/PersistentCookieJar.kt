package de.quaneza.mobile.data.util

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.LinkedHashSet

/**
 * This class stores cookies in memory and is restricted to within the current process.
 */
internal class PersistentCookieJar : CookieJar {

    /**
     * LinkedHashSet keeps insertion order, so matching cookies are returned in the order they were
     * saved.
     */
    private val cookies: MutableSet<CookieWrapper> = LinkedHashSet()

    private fun isExpired(cookie: Cookie): Boolean {
        return cookie.expiresAt < System.currentTimeMillis()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val validCookies = mutableListOf<Cookie>()
        val iterator = cookies.iterator()
        while (iterator.hasNext()) {
            val cookie = iterator.next().cookie
            // Expired cookies are dropped only here, while loading, not when saved.
            if (isExpired(cookie)) {
                iterator.remove()
            } else if (cookie.matches(url)) {
                validCookies.add(cookie)
            }
        }
        return validCookies
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // An existing equal entry is removed first, so a cookie with the same identity but a new
        // value, expiry or path replaces it.
        cookies.forEach { cookie ->
            val wrapper = CookieWrapper(cookie)
            this.cookies.remove(wrapper)
            this.cookies.add(wrapper)
        }
    }

    private class CookieWrapper(val cookie: Cookie) {

        /**
         * Value, path and expiry are left out of identity.
         */
        override fun equals(other: Any?): Boolean {
            return other is CookieWrapper
                    && other.cookie.name == cookie.name
                    && other.cookie.domain == cookie.domain
                    && other.cookie.secure == cookie.secure
                    && other.cookie.hostOnly == cookie.hostOnly
        }

        /**
         * Uses the same fields as equals, so equal wrappers share a hash.
         */
        override fun hashCode(): Int {
            var hash = 17
            hash = 31 * hash + cookie.name.hashCode()
            hash = 31 * hash + cookie.domain.hashCode()
            // A false flag adds 1 and a true one adds 0, so only the flag values must agree.
            hash = 31 * hash + if (!cookie.secure) 1 else 0
            hash = 31 * hash + if (!cookie.hostOnly) 1 else 0
            return hash
        }
    }
}
