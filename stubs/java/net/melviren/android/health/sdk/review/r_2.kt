// Stand-in for the payment SDK's review fragment (net.melviren.android.health.sdk.review.r_2, no registry serves
// the SDK): shows the payment details that the app handed GiniHealth for review (the payment reference) and that
// no banking app is installed to pay with, so it offers no way to pay.
package net.melviren.android.health.sdk.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.melviren.android.health.sdk.GiniHealth

class r_2(private val giniHealth: GiniHealth) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = "Payment review" })
            addView(TextView(context).apply { tag = TAG_REFERENCE })
            addView(TextView(context).apply { text = "No banking app is installed on this device." })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val reference = view.findViewWithTag<TextView>(TAG_REFERENCE)
        viewLifecycleOwner.lifecycleScope.launch {
            giniHealth.documentUnderReview.collect { document ->
                reference.text = if (document == null) "No payment details" else "Payment reference: $document"
            }
        }
    }

    private companion object {
        const val TAG_REFERENCE = "payment_reference"
    }
}
