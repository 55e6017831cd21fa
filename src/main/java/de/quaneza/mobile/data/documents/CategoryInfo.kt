/*
 * Holds a category's icon and subtitle display flags plus its hints.
 */
package de.quaneza.mobile.data.documents

class CategoryInfo (
    val showIcon: Boolean,
    val showSubtitle: Boolean,
    val hints:List<String>)
