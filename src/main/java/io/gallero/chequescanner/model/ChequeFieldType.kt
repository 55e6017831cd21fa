package io.gallero.chequescanner.model

/**
 * Fields of a cheque.
 */
enum class ChequeFieldType {
    Undefined, AccountNumber, ChequeNumber, RoutingNumber
}
