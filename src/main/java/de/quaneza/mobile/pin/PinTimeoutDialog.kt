/*
 * Shows a bottom-sheet hint about the PIN timeout whose dismiss button forwards the "don't show"
 * checkbox to a DismissHintViewModel backed by PinHintStore. The dialog closes only when the view
 * model emits Dismissed. The subscription is made in onCreate and disposed in onStop.
 */
package de.quaneza.mobile.pin

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import de.quaneza.mobile.R
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.dismisshint.DismissHintViewModel
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

class PinTimeoutDialog(context: Context) : TrackedBottomSheetDialog(context) {

    private val viewModel = DismissHintViewModel(PinHintStore(PreferenceStores.getSharedPreferences()))
    private var subscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.pin_time_out_hint)
        super.onCreate(savedInstanceState)

        // The non-null assertions throw if the layout lacks either view.
        val button = findViewById<Button>(R.id.hintDismiss)!!
        val checkBox = findViewById<CheckBox>(R.id.hintDontShow)!!
        button.setOnClickListener { view -> onDismissClicked(checkBox, view) }

        // Touches outside the sheet do not close it, so the button is the way to reach the view
        // model.
        setCanceledOnTouchOutside(false)
        subscription = viewModel.observeState().subscribe {
            onViewModelState(it)
        }
    }

    override fun onStop() {
        super.onStop()

        subscription?.dispose()
    }

    private fun onViewModelState(state: DismissHintViewModel.DismissState) {
        if (state is DismissHintViewModel.DismissState.Dismissed) {
            // Closing happens here instead of in the click handler, so the view model decides
            // whether the click dismisses.
            dismiss()
        }
    }

    private fun onDismissClicked(checkBox: CheckBox, view: View) {
        viewModel.dismiss(checkBox.isChecked)
    }

}
