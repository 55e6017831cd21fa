package io.gallero.nfcscanner.passport

/**
 * Why loading the passport chip's data failed.
 */
enum class PassportNfcLoadErrorType {
    IO_ERROR
}
