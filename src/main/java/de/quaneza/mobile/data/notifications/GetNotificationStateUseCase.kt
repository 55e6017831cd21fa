/*
 * Reads the stored enabled flag at call time and wraps it in a Single.
 */
package de.quaneza.mobile.data.notifications

import io.reactivex.Single

class GetNotificationStateUseCase(private val notificationProvider: NotificationStateStore) {
    fun observeEnabled(): Single<Boolean> = Single.just(notificationProvider.isEnabled)
}
