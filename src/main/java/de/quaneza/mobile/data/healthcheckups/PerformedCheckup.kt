/*
 * Performed checkup entry whose id deletePerformed takes; the JSON key performed_date maps to
 * date.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

@Keep
class PerformedCheckup(

    val id: String,

    @SerializedName("performed_date")
    val date: Date

) : Serializable
