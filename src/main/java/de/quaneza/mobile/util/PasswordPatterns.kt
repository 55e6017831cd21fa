package de.quaneza.mobile.util

import java.util.regex.Pattern

/**
 * The rules a new password must meet: eight characters or more, without spaces at its ends.
 */
object PasswordPatterns {

    private val PASSWORD: Pattern = Pattern.compile("^\\S(.{6,}\\S)$")

    @JvmStatic
    fun getPattern(): Pattern = PASSWORD
}
