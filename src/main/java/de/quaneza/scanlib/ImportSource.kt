/*
 * Names the three origins a ScanItem can report as its source.
 */
package de.quaneza.scanlib

enum class ImportSource {
    CAMERA,
    FILE_PICKER,
    SHARE,
}
