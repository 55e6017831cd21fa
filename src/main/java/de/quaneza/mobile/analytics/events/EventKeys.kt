/*
 * Bundle key names for events; only CATEGORY_KEY is visible outside this file.
 */
package de.quaneza.mobile.analytics.events

const val CATEGORY_KEY = "category"
private const val FILTER_KEY = "filter"
private const val SOURCE_KEY = "source"
