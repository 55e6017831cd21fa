/*
 * Content types for feedback events, of which only proposal and rating are public.
 */
package de.quaneza.mobile.analytics.events

object FeedbackTypes {
  const val PROPOSAL = "proposal"
  private const val ERROR = "error"
  const val RATING = "rating"
  private const val LABR_TYPE = "labr"
}
