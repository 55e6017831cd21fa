/*
 * Holds the notification enabled flag, which the get and set use cases read and write.
 */
package de.quaneza.mobile.data.notifications

interface NotificationStateStore {
    var isEnabled: Boolean
}
