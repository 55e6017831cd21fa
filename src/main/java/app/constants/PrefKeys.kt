/*
 * Collects the key names used to store settings about saving, filters and file paths.
 */
package app.constants

object PrefKeys {
    const val savedOnSdCardKey = "SAVED_ON_SD_CARD"
    const val externalDirKey = "EXTERNAL_DIR"
    const val lastUsedFilterKey = "LAST_USED_FILTER"
    const val saveSingleAsJpegKey = "SAVE_SINGLE_AS_JPEG"
    const val customSdkFilesPathKey = "CUSTOM_SDK_FILES_PATH"
}
