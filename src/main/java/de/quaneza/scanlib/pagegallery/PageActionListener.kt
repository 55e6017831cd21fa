/*
 * Callbacks that gallery cells use to open, delete or add a page.
 */
package de.quaneza.scanlib.pagegallery

import io.gallero.sdk.persistence.Page

interface PageActionListener {
    fun onPageOpened(position: Int, page: Page)
    fun onPageDeleteRequested(position: Int, page: Page)
    fun onAddPageClicked()
}
