/*
 * Serializable item with an id, a name and an optional tracking label.
 */
package de.quaneza.mobile.conversation

import java.io.Serializable

interface TrackableItem : Serializable {
    val id: String
    val name: String
    val trackingLabel: String?
}
