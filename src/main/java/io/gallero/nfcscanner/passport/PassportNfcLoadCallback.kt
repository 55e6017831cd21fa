package io.gallero.nfcscanner.passport

/**
 * Receives the outcome of loading passport NFC data: either the data or an error type.
 */
interface PassportNfcLoadCallback {

  /**
   * Callback for success. Returns the loaded data.
   * @param data The loaded data.
   */
  fun onSuccess(data: PassportNfcData)

  /**
   * Callback for error. Returns type of error.
   * @param nfcLoadErrorType The error type.
   */
  fun onError(nfcLoadErrorType: PassportNfcLoadErrorType)

}
