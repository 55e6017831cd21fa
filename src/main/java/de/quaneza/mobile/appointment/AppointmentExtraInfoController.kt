/*
 * Runs the appointment step where the user types free text, with a symbol counter and a next
 * button. onViewCreated looks up the views and bindView subscribes, so onViewCreated has to run
 * first or the lateinit fields throw on access. Typed text goes to the view model through
 * updateInfo. The view model's state returns through applyExtraInfoState, and its results on
 * submit are passed on to lazyValue.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel.ExtraInfoResult
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel.ExtraInfoState
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.widget.EditTextCounter
import de.quaneza.mobile.widget.ScrollableEditText
import de.quaneza.mobile.widget.StatefulActionButton

class AppointmentExtraInfoController(args: Bundle? = null) :
    AppointmentBaseScreen(args, "booking_extra_info", R.layout.appointment_extrainfo_controller) {

    private val viewModel: ExtraInfoViewModel by lazy { appointment.getExtraInfo() }
    private lateinit var nextButton: StatefulActionButton
    private lateinit var extraInfoCounter: EditTextCounter
    private lateinit var extraInfoText: ScrollableEditText
    private lateinit var textWatcher: TextWatcher

    override fun getActionButton(): StatefulActionButton? = nextButton

    override fun getTitle(context: Context): String? =
        context.getString(R.string.Appointment_ExtraInfo_Header)

    override fun bindView(view: View) {
        super.bindView(view)
        observeViewModel()

        // The returned watcher is kept so onDetachView can remove this exact listener; each
        // bindView call attaches a new one.
        textWatcher = extraInfoText.addTextChangeCallback { viewModel.updateInfo(it) }
    }

    override fun onViewCreated(view: View, context: Context) {
        nextButton = view.findViewById(R.id.appointmentNextButton)
        extraInfoCounter = view.findViewById(R.id.appointmentExtraInfoCounter)
        extraInfoText = view.findViewById(R.id.appointmentExtraInfoFreetext)

        nextButton.setOnClickListener { viewModel.submit() }
        // The counter is bound to the text field here, once per view creation, rather than in
        // bindView.
        extraInfoCounter.attach(extraInfoText)
    }

    override fun onDetachView(view: View) {
        super.onDetachView(view)
        extraInfoText.removeTextChangedListener(textWatcher)
    }

    private fun observeViewModel() {
        viewModel.observeState()
            .subscribe { applyExtraInfoState(it) }
            .addTo(destroyDisposables)

        viewModel.observeResult()
            .subscribe { forwardAction(it) }
            .addTo(destroyDisposables)
    }

    /**
     * Text the watcher sends to updateInfo comes back here inside the state, so the field is
     * written through setTextIfChanged; the button's enabled flag and the counter limit both come
     * from the same state.
     */
    private fun applyExtraInfoState(state: ExtraInfoState) {
        nextButton.isEnabled = state.canNext
        extraInfoCounter.setMaxSymbolCount(state.maxValue)
        extraInfoText.setTextIfChanged(state.info)
    }

    private fun forwardAction(action: ExtraInfoResult) {
        // If lazyValue is null, the result is dropped.
        lazyValue?.onExtraInfoSelected(action)
    }
}
