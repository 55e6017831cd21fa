/*
 * Supplies update-info and install-state streams, plus the commands that AppUpdateManager forwards
 * to start or complete updates and to stop listening.
 */
package de.quaneza.mobile.appupdate

import io.reactivex.Notification
import io.reactivex.Observable

interface AppUpdateProvider {
    val updateInfoStream: Observable<Notification<AppUpdateInfo>>

    val installStateStream: Observable<InstallStateInfo>

    fun completeUpdate()

    fun startFlexibleUpdate()

    fun startImmediateUpdate()

    fun unregisterListener()
}
