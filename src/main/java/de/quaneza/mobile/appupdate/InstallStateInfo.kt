/*
 * Install status code with download progress; the byte counts default to 0 when not passed.
 */
package de.quaneza.mobile.appupdate

class InstallStateInfo(
    val newState: Int,
    val downloadedBytes: Long = 0L,
    val toDownloadBytes: Long = 0L)
