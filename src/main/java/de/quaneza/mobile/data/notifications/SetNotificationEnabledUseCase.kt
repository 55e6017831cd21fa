/*
 * Writes the enabled flag to the store when the Completable is subscribed, not when
 * changeEnabled() is called.
 */
package de.quaneza.mobile.data.notifications

import io.reactivex.Completable
import io.reactivex.Single

class SetNotificationEnabledUseCase(private val notificationState: NotificationStateStore) {
    fun changeEnabled(enabled: Boolean): Completable =
        Single.just<Boolean>(enabled)
            .map { notificationState.isEnabled = it }
            .toCompletable()
}
