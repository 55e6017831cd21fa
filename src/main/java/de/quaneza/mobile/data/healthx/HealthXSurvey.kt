/*
 * One survey with its publication date, title and reward; SurveysViewModel sorts it into current
 * or past by publication year.
 */
package de.quaneza.mobile.data.healthx

import androidx.annotation.Keep
import de.quaneza.mobile.data.common.Money
import java.io.Serializable
import java.util.Date

@Keep
class HealthXSurvey(val publicationDate: Date, val title: String, val reward: Money) : Serializable
