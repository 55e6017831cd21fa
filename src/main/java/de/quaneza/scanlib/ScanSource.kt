/*
 * Enumerates five scan sources covering camera, cropping, gallery and previews.
 */
package de.quaneza.scanlib

enum class ScanSource {
    CAMERA,
    PICK_PREVIEW,
    CROP,
    GALLERY,
    GALLERY_PREVIEW
}
