package de.quaneza.mobile.analytics

/**
 * Each value matches a literal key written directly in some event toBundle, such as "result" or
 * "source", so edit both.
 */
object ExtraKeys {
  const val ITEM_ID = "item_id"

  const val RESULT = "result"

  const val SOURCE = "source"

  /** Set next to the content type for a more specific identification. **/
  const val EXTRA = "extra"
}
