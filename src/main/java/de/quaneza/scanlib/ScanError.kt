/*
 * Distinguishes the failures passed to ScanCallback.onErrorReported: permission denials and import
 * failures.
 */
package de.quaneza.scanlib

enum class ScanError {
    PERMISSION_DENIED_STORAGE,
    PERMISSION_DENIED_CAMERA,
    IMPORT_FILE_NOT_FOUND,
    IMPORT_MAX_FILE_SIZE,
    IMPORT_GENERAL,
}
