/*
 * Builds a document name from an optional date and a title: 5 March 2024 gives "2024_03_05-" plus
 * the title after toUrlSafe, and a null date leaves only the leading hyphen.
 */
@file:JvmName("DocumentNameFormatter")

package de.quaneza.mobile.data.util

import de.quaneza.mobile.data.util.logging.toUrlSafe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val datePattern = "yyyy_MM_dd"

fun formatDocumentName(documentTitle: String, date: Date?): String {
  val formattedDate = date?.let {
    val dateFormat = SimpleDateFormat(datePattern, Locale.getDefault())
    dateFormat.format(it)
  } ?: ""

  return String.format("%s-%s", formattedDate, documentTitle.toUrlSafe())
}
