/*
 * Runs one appointment-booking step that collects a specialist's name, phone, zip and city, plus
 * an optional free-text specialty, for one profile. onViewCreated must run before onAttach,
 * because it assigns the lateinit views that onAttach reads. onAttach subscribes to the view
 * models' streams, which are disposed through destroyDisposables. It also adds watchers that push
 * every edit into the view models, and onDetach removes those watchers. State coming back from the
 * view models refills the fields and re-enables the next button. Submitting through the button or
 * the keyboard's Done action calls submit on both view models, and their input and result streams
 * are forwarded to lazyValue.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel
import de.quaneza.mobile.data.appointment.FreeTextViewModel
import de.quaneza.mobile.data.appointment.SpecialtyViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.setMaxLength
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.widget.StatefulActionButton

class SpecialistDataController(args: Bundle) : AppointmentBaseScreen(
        args,
        "booking_specific_doctor_data",
        R.layout.appointment_specific_doctor_data_controller) {

    /**
     * The nullable specialty and free-text values are put into the bundle exactly as given.
     */
    constructor(profileId: String, specialtyId: String?, freeTextType: String?) : this(BundleBuilder()
            .putString(ARG_PROFILE_ID, profileId)
            .putString(ARG_SPECIALTY_ID, specialtyId)
            .putString(ARG_FREE_TEXT_TYPE, freeTextType)
            .build())

    /**
     * Read on first use. The two profile-specific view models below are fetched with this id.
     */
    private val profileId: String by lazy { args.getString(ARG_PROFILE_ID, "") }

    /**
     * These are lazy, so appointment is queried only when bindViewModels or a submit handler first
     * touches them.
     */
    private val specialistViewModel: AppointmentSpecificDoctorDataViewModel by lazy { appointment.getSpecificDoctorData(profileId) }
    private val specialtyViewModel: SpecialtyViewModel by lazy { appointment.getDoctorSpecialty(profileId) }
    private val freeTextViewModel: FreeTextViewModel by lazy { appointment.getOtherSpecialty() }

    private lateinit var specialistHeader: TextView
    private lateinit var specialtyFreeText: EditText
    private lateinit var specialistNameEdt: EditText
    private lateinit var specialistPhoneEdt: EditText
    private lateinit var specialistZipView: EditText
    private lateinit var specialistOrtEdt: EditText
    private lateinit var specialistNextButton: StatefulActionButton

    private lateinit var specialtyFreeTextWatcher: TextWatcher
    private lateinit var zipWatcher: TextWatcher
    private lateinit var cityWatcher: TextWatcher
    private lateinit var nameWatcher: TextWatcher
    private lateinit var phoneWatcher: TextWatcher

    private fun bindViewModels() {
        // Every state emission re-evaluates the next button before copying the fields.
        // setTextIfChanged is used because the watchers send each text change back into this view
        // model, which then emits state again.
        specialistViewModel.stateSubject.subscribe {
            specialistNextButton.isEnabled = isNextEnabled()
            specialistNameEdt.setTextIfChanged(it.name)
            specialistPhoneEdt.setTextIfChanged(it.phone)
            specialistZipView.setTextIfChanged(it.zip)
            specialistOrtEdt.setTextIfChanged(it.address)
        }.addTo(destroyDisposables)

        specialistViewModel.inputSubject.subscribe {
            // If lazyValue is null, the selected specialist is dropped.
            lazyValue?.onSpecialistSelected(it)
        }.addTo(destroyDisposables)

        specialtyViewModel.getStateObservable()
                .filter { !isBeingDestroyed() }
                .subscribe {
                    setTitle(it.specialty?.label)
                }.addTo(destroyDisposables)

        freeTextViewModel.stateObservable.subscribe {
            val visible = it.isVisible
            // Visible free text switches the header from the specialist header to the "other"
            // header.
            specialistHeader.setText(if (visible) R.string.Appointment_AnyData_Other_Header else R.string.Appointment_SpecialistData_Header)
            specialtyFreeText.setVisible(visible)
            (specialtyFreeText.parent as ViewGroup).setVisible(visible)
            specialtyFreeText.setTextIfChanged(it.freeText)
            // This is recomputed here too, because isEditable belongs to the free-text view model
            // and can change without a specialist state emission.
            specialistNextButton.isEnabled = isNextEnabled()
        }.addTo(destroyDisposables)

        freeTextViewModel.resultObservable.subscribe {
            lazyValue?.showMessage(it.freeText)
        }.addTo(destroyDisposables)

        // These loads start only after every subscription above exists, so their results reach
        // those handlers.
        specialistViewModel.loadSpecialists()
        freeTextViewModel.checkCanShowFreeText()
        specialtyViewModel.loadSelected()
    }

    private fun isNextEnabled(): Boolean {
        // Both conditions must hold. For example, validated specialist data with non-editable free
        // text still leaves the button disabled.
        return specialistViewModel.isValidated && freeTextViewModel.isEditable
    }

    override fun getActionButton(): StatefulActionButton? = specialistNextButton

    override fun onAttach(view: View) {
        super.onAttach(view)
        bindViewModels()

        // Watchers are kept so onDetach can remove exactly these instances.
        specialtyFreeTextWatcher = specialtyFreeText.addTextChangeCallback {
            freeTextViewModel.onFreeTextChanged(it)
        }

        nameWatcher = specialistNameEdt.addTextChangeCallback {
            specialistViewModel.updateName(it)
        }

        phoneWatcher = specialistPhoneEdt.addTextChangeCallback {
            specialistViewModel.updatePhone(it)
        }

        zipWatcher = specialistZipView.addTextChangeCallback {
            specialistViewModel.updateZip(it)
        }

        cityWatcher = specialistOrtEdt.addTextChangeCallback {
            specialistViewModel.updateCity(it)
        }
    }

    override fun onViewCreated(view: View, context: Context) {
        specialistHeader = view.findViewById(R.id.specialistHeader)
        specialtyFreeText = view.findViewById(R.id.specialtyFreeText)
        specialistNextButton = view.findViewById(R.id.specialistNextButton)
        specialistNameEdt = view.findViewById(R.id.specialistNameEdt)
        specialistPhoneEdt = view.findViewById(R.id.specialistPhoneEdt)
        specialistZipView = view.findViewById(R.id.specialistZipView)
        specialistOrtEdt = view.findViewById(R.id.specialistOrtEdt)

        // The specialist data is submitted first, then the free text.
        specialistNextButton.setOnClickListener {
            specialistViewModel.submit()
            freeTextViewModel.submitFreeText()
        }
        // All five inputs are capped at MAX_INPUT_LENGTH, which is 50 characters.
        specialistNameEdt.setMaxLength(MAX_INPUT_LENGTH)
        specialistPhoneEdt.setMaxLength(MAX_INPUT_LENGTH)
        specialistZipView.setMaxLength(MAX_INPUT_LENGTH)
        specialistOrtEdt.setMaxLength(MAX_INPUT_LENGTH)
        specialtyFreeText.setMaxLength(MAX_INPUT_LENGTH)
        // Done on the city field acts like the next button, but only while that button is enabled.
        // Returning false leaves the action to the keyboard's default handling.
        specialistOrtEdt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                false
            } else {
                if (specialistNextButton.isEnabled) {
                    specialistViewModel.submit()
                    freeTextViewModel.submitFreeText()
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // These pair with the watchers added in onAttach, so repeated calls do not stack listeners on
        // the same fields.
        specialtyFreeText.removeTextChangedListener(specialtyFreeTextWatcher)
        specialistNameEdt.removeTextChangedListener(nameWatcher)
        specialistPhoneEdt.removeTextChangedListener(phoneWatcher)
        specialistZipView.removeTextChangedListener(zipWatcher)
        specialistOrtEdt.removeTextChangedListener(cityWatcher)
    }

    private companion object {
        private const val ARG_PROFILE_ID = "arg_profile_id"
        private const val ARG_SPECIALTY_ID = "arg_specialty_id"
        private const val ARG_FREE_TEXT_TYPE = "arg_free_text_type"
        /**
         * This is the shared character limit applied in onViewCreated.
         */
        internal const val MAX_INPUT_LENGTH = 50
    }
}
