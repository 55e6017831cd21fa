/*
 * Returns true only when there is no criteria object, no categories are given, and both dates sit
 * exactly at their bounds.
 */
package de.quaneza.mobile.data.documents.filter

import java.util.Date

fun isUnfiltered(
    criteria: FilterCriteria?,
    categoryList: List<FilterDocumentPresenter.FilterCategoryModel>,
    fromDate: Date,
    untilDate: Date,
    minDate: Date,
    maxDate: Date
): Boolean =
  criteria == null && categoryList.isEmpty() && fromDate == minDate && untilDate == maxDate
