/*
 * Holds a chosen category list along with the selected date range and the allowed date range.
 */
package de.quaneza.mobile.data.documents.filter

import java.util.Date

class FilterCriteria(
   val categoryList: List<FilterDocumentPresenter.FilterCategoryModel>,
   val fromDate: Date,
   val untilDate: Date,
   val minDate: Date,
   val maxDate: Date
)
