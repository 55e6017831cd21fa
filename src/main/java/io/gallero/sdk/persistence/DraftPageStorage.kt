/*
 * Base for draft page stores, giving every subclass the shared draft_snapping_pages folder name.
 */
package io.gallero.sdk.persistence

import android.app.Application

/**
 * Draft Page Storage.
 */
abstract class DraftPageStorage(val application: Application,
                       val pageStorageSettings: PageStorageSettings
) : AbstractPageStorage(pageStorageSettings) {

    val folderName = "draft_snapping_pages"

}
