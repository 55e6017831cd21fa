/*
 * Sends raw commands to an ISO-DEP tag and returns the tag's response bytes.
 */
package io.gallero.nfcscanner

import android.nfc.tech.IsoDep
import java.io.IOException

/**
 * Wraps ISO-DEP tag communication logic.
 */
class NfcTagInterface(private val isoDepTag: IsoDep) {

    private fun ByteArray.formatBytes(): String = joinToString(" ") { byte ->
        """0x${byte.toUByte().toString(16).uppercase().padStart(2, '0')}"""
    }

    fun sendCommand(rawCommand: ByteArray): ByteArray {
        // A disconnected tag and an IOException during transceive both return the two bytes 0x00
        // 0x00 instead of throwing, so callers see the same result for both failures.
        if (isoDepTag.isConnected) {
            return try {
                isoDepTag.transceive(rawCommand)
            } catch (e: IOException) {
                byteArrayOf(0x00.toByte(), 0x00.toByte())
            }
        }
        return byteArrayOf(0x00.toByte(), 0x00.toByte())
    }
}
