/*
 * Mutable, serializable feedback holder whose type and stars come from the constructor, with the
 * other fields set afterwards.
 */
package de.quaneza.mobile.data.feedback

import java.io.Serializable

open class FeedbackData(
    type: String,
    star: Int?
) : Serializable {
    var appVersion: String? = null
    var osVersion: String? = null
    var deviceModel: String? = null
    var type: String = type
    var comment: String? = null
    var stars: Int? = star
}
