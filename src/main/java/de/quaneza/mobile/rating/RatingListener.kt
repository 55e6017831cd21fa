/*
 * Callback that receives the whole-number star rating submitted in RatingDialog.
 */
package de.quaneza.mobile.rating

interface RatingListener {

    fun onRatingSelected(rating: Int)
}
