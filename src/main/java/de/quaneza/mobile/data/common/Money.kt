/*
 * Wraps an integer amount in cents and formats it as euros using the device's default locale. It
 * divides by PERCENT_VALUE, then formats with either two fraction digits or none.
 */
package de.quaneza.mobile.data.common

import androidx.annotation.Keep
import java.io.Serializable
import java.text.NumberFormat
import java.util.Currency
import kotlin.jvm.JvmInline

@JvmInline
@Keep
value class Money(
    val value: Int
): Serializable {

    /**
     * Builds a new formatter on each call, with the currency fixed to EUR whatever the locale.
     */
    private fun getCurrencyFormatter(maximumFractionDigits: Int = 2): NumberFormat {
        return NumberFormat.getCurrencyInstance()
            .apply {
                this.maximumFractionDigits = maximumFractionDigits
                currency = Currency.getInstance("EUR")
            }
    }

    fun toNoFractionDigitsString(): String {
        // Division by the Double constant gives a fractional result, so 12345 becomes 123.45.
        val value = value / PERCENT_VALUE
        // With zero fraction digits, 123.45 is rounded to a whole euro amount, about €123.
        return getCurrencyFormatter(0).format(value)
    }

    override fun toString(): String {
        val value = value / PERCENT_VALUE
        return getCurrencyFormatter()
            .format(value)
    }

}
