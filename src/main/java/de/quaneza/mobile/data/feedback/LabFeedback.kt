/*
 * FeedbackData with the fixed type "labr" and no star value.
 */
package de.quaneza.mobile.data.feedback

import java.io.Serializable

class LabFeedback(): FeedbackData("labr", null), Serializable
