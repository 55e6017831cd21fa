/*
 * Shows a deductible amount as an animated euro value over a maximum, with a progress bar. The
 * constructor fixes the number format to euros with two decimals, inflates the layout and shows
 * zero; setCounterValues then reads cents from a DeductibleContract, turns them into euros and
 * updates the ticker, the maximum label and the bar together.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.robinhood.ticker.TickerView
import de.quaneza.mobile.R
import java.text.NumberFormat
import java.util.Currency
import kotlin.jvm.JvmOverloads

class DeductibleCounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Characters the ticker may roll through when it animates from one value to the next.
         */
        const val CHARACTER_LIST = " 1234567890"
    }

    private val currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance()

    private val progressBar: AnimatedProgressBar
    private val titleView: TextView
    private val valueView: TickerView
    private val maxView: TextView

    init {
        currencyFormat.currency = Currency.getInstance("EUR")
        currencyFormat.minimumFractionDigits = 2
        currencyFormat.maximumFractionDigits = 2

        val view = LayoutInflater.from(context).inflate(R.layout.view_deductible_counter, this)

        this.progressBar = view.findViewById(R.id.view_deductible_counter)
        this.titleView = view.findViewById(R.id.view_deductible_title)
        this.valueView = view.findViewById(R.id.view_deductible_value_current)
        this.maxView = view.findViewById(R.id.view_deductible_value_max)

        // The first value is set without animation, so the view starts at zero instead of rolling
        // to it.
        valueView.setText(currencyFormat.format(0L), false)

        // The custom font and character lists are skipped in the layout editor preview.
        if (!isInEditMode) {
            valueView.typeface = ResourcesCompat.getFont(context, R.font.avenir_heavy)
            valueView.setCharacterLists(CHARACTER_LIST)
        }
    }

    // NOTE: amounts are in cents
    interface DeductibleContract {
        fun getCurrentAmount(): Int
        fun getMaxAmount(): Int
    }

    fun setCounterValues(contract: DeductibleContract) {
        titleView.text = resources.getString(R.string.Profile_Deductible)

        // Dividing by 100.0 turns cents into euros, e.g. 12345 becomes 123.45 before formatting.
        val max = contract.getMaxAmount() / 100.0
        val current = contract.getCurrentAmount() / 100.0

        valueView.setText(currencyFormat.format(current), true)
        maxView.text = "/" + currencyFormat.format(max)

        // The bar gets whole euros cut down by toInt, so 123.45 of 500.00 animates to 123 of 500.
        progressBar.animateProgress(current.toInt(), max.toInt())
    }
}
