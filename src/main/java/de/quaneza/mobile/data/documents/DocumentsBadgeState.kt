/*
 * Reports a fixed count of zero and a constant profile id.
 */
package de.quaneza.mobile.data.documents

class DocumentsBadgeState : DocumentCountable {
    override val count: Int
        get() = 0

    override val profileId: String
        get() = ""
}
