/*
 * Runs passport data extraction through a native object built at construction from the passport
 * number, birthdate, expiry date and a tag interface wrapping the same IsoDep. extractData passes
 * the callback to native code only while the tag is connected and otherwise reports IO_ERROR
 * directly. clean destroys the native object behind nativePtr.
 */
package io.gallero.nfcscanner.passport

import android.nfc.tech.IsoDep
import app.annotations.ApiLevelError
import io.gallero.nfcscanner.NfcTagInterface

@ApiLevelError
internal class InternalPassportNfcScanner(
    private val isoDepTag: IsoDep,
    private val passportNumber: String,
    private val birthdate: String,
    private val expiryDate: String
) {
    private val nfcTagInterface: NfcTagInterface = NfcTagInterface(isoDepTag)
    /**
     * Created while this class is constructed, so each instance allocates native state that only
     * clean releases.
     */
    private val nativePtr: Long = ctorNative(passportNumber, birthdate, expiryDate, nfcTagInterface)

    private external fun ctorNative(
        passportNumber: String,
        birthdate: String,
        expiryDate: String,
        jniInterface: NfcTagInterface
    ): Long
    private external fun dtorNative(ptr: Long)
    private external fun extractDataNative(ptr: Long, nfcLoadCallback: PassportNfcLoadCallback)

    fun clean() {
        dtorNative(nativePtr)
    }
    fun extractData(nfcLoadCallback: PassportNfcLoadCallback) {
        if (isoDepTag.isConnected) {
            extractDataNative(nativePtr, nfcLoadCallback)
        } else {
            nfcLoadCallback.onError(PassportNfcLoadErrorType.IO_ERROR)
        }
    }
}
