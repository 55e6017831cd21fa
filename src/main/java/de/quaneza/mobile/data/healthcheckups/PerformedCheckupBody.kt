/*
 * Request body for markPerformed, holding the date already formatted as yyyy-MM-dd text.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class PerformedCheckupBody(

    @SerializedName("performed_date")
    val date: String

) : Serializable
