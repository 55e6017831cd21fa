package app.passport

import android.nfc.tech.IsoDep
import androidx.annotation.WorkerThread
import app.annotations.ApiLevelError
import io.gallero.nfcscanner.passport.InternalPassportNfcScanner
import io.gallero.nfcscanner.passport.PassportNfcData
import io.gallero.nfcscanner.passport.PassportNfcLoadCallback
import io.gallero.nfcscanner.passport.PassportNfcLoadErrorType
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This class manages the data extraction from the Passports RFID chip.
 *
 */
class PassportNfcReader
@ApiLevelError
constructor() {
    // Six digits with a two-digit year first. The locale is fixed so the digits do not depend on
    // the device locale. The instance is shared by all calls on this reader.
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyMMdd", Locale.GERMAN)

    /**
     * Reads the Passport RFID-chip. This can take some time, depending on the NFC connection.
     *
     * @param isoDep the acquired NFC connection to the passport
     * @param passportNfcKey the MRZ content which is necessary to extract data
     * @param callback the callback tells whether the data extraction was done successful
     */
    @WorkerThread
    fun readPassport(
            isoDep: IsoDep,
            passportNfcKey: PassportNfcKey,
            callback: PassportNfcLoadCallback
    ) {
        val documentCode = passportNfcKey.documentCode
        val birthDate = dateFormat.format(passportNfcKey.birthDate)
        val expiryDate = dateFormat.format(passportNfcKey.expiryDate)

        val scanner = InternalPassportNfcScanner(isoDep, documentCode, birthDate, expiryDate)

        // The scanner is cleaned on both outcomes, before the caller's callback runs.
        scanner.extractData(object : PassportNfcLoadCallback {
            override fun onSuccess(data: PassportNfcData) {
                scanner.clean()
                callback.onSuccess(data)
            }

            override fun onError(nfcLoadErrorType: PassportNfcLoadErrorType) {
                scanner.clean()
                callback.onError(nfcLoadErrorType)
            }
        })
    }
}
