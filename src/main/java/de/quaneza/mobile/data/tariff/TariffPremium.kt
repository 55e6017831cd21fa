/*
 * Gson model of one profile's premium data: a Person with a display name, and a Premium with an
 * amount plus per-tariff data, where each tariff holds a premium, a base premium and a list of
 * surcharges. Snake-case keys are mapped through SerializedName, and the other JSON keys must
 * match the property names. @Keep on every nested class stops the shrinker from renaming the
 * fields Gson reads by reflection.
 */
package de.quaneza.mobile.data.tariff

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import de.quaneza.mobile.data.common.Money

@Keep
class TariffPremium(

    @SerializedName("profile_id")
    val profileId: String,

    val person: Person,

    val premium: Premium
) {

    @Keep
    class Person(

        @SerializedName("display_name")
        val displayName: String
    )

    @Keep
    class Premium(

        val id: String,

        val type: String,

        val name: String,

        @SerializedName("icon_url")
        val iconUrl: String,

        val amount: Money,

        val tariffs: List<TariffData>
    ) {

        @Keep
        class TariffData(

            val id: String,

            val name: String,

            val premium: Money,

            @SerializedName("base_premium")
            val basePremium: Money,

            val surcharges: List<Surcharge>
        ) {

            @Keep
            class Surcharge(

                val type: String,

                val amount: Money,

                val percent: Int
            )
        }
    }
}
