package de.quaneza.mobile.appupdate

import k.c.a0
import k.c.b0

/**
 * Install state is delivered separately from update info.
 */
interface AppUpdateProvider {
    val updateInfoStream: b0<a0<AppUpdateInfo>>

    val installStateStream: b0<InstallStateInfo>

    fun completeUpdate()

    fun startFlexibleUpdate()

    fun startImmediateUpdate()

    fun unregisterListener()
}
