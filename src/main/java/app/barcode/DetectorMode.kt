/*
 * Declares two detector modes, ML_BASED and PLAIN, carrying no further data.
 */
package app.barcode

enum class DetectorMode {
    ML_BASED, PLAIN,
}
