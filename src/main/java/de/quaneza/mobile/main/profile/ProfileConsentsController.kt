/*
 * Lists the profile's consents as rows and opens a consent dialog when a row is tapped. When a
 * profile is applied, buildConsentItems decides which rows appear and gives each an icon, a title
 * and a label for the current consent state. The list then either gets a new adapter or has its
 * existing one updated. A tapped row is identified by its icon id, which onConsentSelected maps
 * back to a dialog, and each dialog's callback calls reload whatever its success flag says.
 * consentsRecyclerView is set in onViewCreated and must be set before onProfileApplied runs.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import de.quaneza.mobile.support.ConsentStore

class ProfileConsentsController : ProfileDetailController(), ConsentsAdapter.ConsentSelectionListener {

    override val trackingName = "profile_consents"

    /**
     * Only used to hide the appointment and payment rows when their flags are set.
     */
    private val featureFlags by lazy { FeatureFlags }

    private lateinit var consentsRecyclerView: RecyclerView

    /**
     * True while any child router holds a root controller, and onConsentSelected drops taps during
     * that time.
     */
    private val isBusy: Boolean
        get() = childRouters.any { it.hasRootController() }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_consents_controller, container, false)
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        consentsRecyclerView = view.findViewById(R.id.consentsRecyclerView)
    }

    override fun getSubmitTitleResId(): Int {
        return R.string.Profile_Consents
    }

    override fun onProfileApplied(profile: Profile) {
        val consents = buildConsentItems(profile)

        // The first apply creates the adapter with this controller as the selection listener, and
        // later applies pass the new rows to the same adapter through setConsents. The cast
        // assumes nothing but a ConsentsAdapter is ever set on this view.
        val consentList = consentsRecyclerView.getAdapter()
        if (consentList == null) {
            consentsRecyclerView.setAdapter(ConsentsAdapter(consents, this))
        } else {
            (consentList as ConsentsAdapter).setConsents(consents)
        }
    }

    private fun buildConsentItems(profile: Profile): List<ConsentItem> {
        val items = mutableListOf<ConsentItem>()

        // Shown only for STATE_ENABLED, so every other attribute state hides the video row.
        if (profile.videoConsultationAttr == ProfileAttributeState.STATE_ENABLED) {
            items.add(
                ConsentItem(
                    R.drawable.ic_profile_video,
                    R.string.Profile_VideoConsultation,
                    getConsentLabelRes(profile.videoConsultationConsent)
                )
            )
        }

        // The tracking row is always added and reads its state from ConsentStore rather than the
        // profile, so it only ever shows consented or not consented, never missing. This also
        // means the returned list is never empty.
        items.add(
            ConsentItem(
                R.drawable.ic_profile_tracking,
                R.string.Tracking_Title,
                if (ConsentStore.getInstance(this).isTrackingEnabled()) {
                    R.string.Profile_Consented
                } else {
                    R.string.Profile_NotConsented
                }
            )
        )

        // Shown for any state other than not supported, unless appointment booking is switched off
        // by flag. For example, a supported profile with isAppointmentBookingDisabled true gets no
        // appointment row.
        if (profile.appointmentAttr != ProfileAttributeState.STATE_NOT_SUPPORTED && !featureFlags.isAppointmentBookingDisabled) {
            items.add(
                ConsentItem(
                    R.drawable.ic_consent_appointment,
                    R.string.Profile_Appointment_Consent,
                    getConsentLabelRes(profile.appointmentConsent)
                )
            )
        }

        // Freemium profiles never get this row, whatever the attribute state is.
        if (profile.healthXAttr() != ProfileAttributeState.STATE_NOT_SUPPORTED && !profile.isFreemium()) {
            items.add(
                ConsentItem(
                    R.drawable.ic_profile_health_x,
                    R.string.Profile_HealthX,
                    getConsentLabelRes(profile.healthXData.healthXParticipationConsent)
                )
            )
        }

        // No profile attribute is checked here: only freemium status and the flag decide.
        if (!profile.isFreemium() && !featureFlags.isPayByBankDisabled) {
            items.add(
                ConsentItem(
                    R.drawable.ic_profile_payment,
                    R.string.Profile_PaymentExtraction,
                    getConsentLabelRes(profile.paymentExtractionConsent)
                )
            )
        }

        // The rows come in a fixed order: video, tracking, appointment, health, payment.
        return items
    }

    @StringRes
    private fun getConsentLabelRes(consent: Profile.Consent): Int {
        // Any value other than ACCEPTED or REJECTED is shown as missing consent.
        return when (consent) {
            Profile.Consent.ACCEPTED -> R.string.Profile_Consented
            Profile.Consent.REJECTED -> R.string.Profile_NotConsented
            else -> R.string.Profile_ConsentMissing
        }
    }

    // Rows are identified by their icon resource id.
    override fun onConsentSelected(iconId: Int) {
        if (isBusy) return

        // An icon id with no branch here does nothing.
        when (iconId) {
            R.drawable.ic_consent_appointment -> openAppointmentConsent()
            R.drawable.ic_profile_health_x -> openHealthXConsent()
            R.drawable.ic_profile_payment -> openPaymentConsent()
            R.drawable.ic_profile_tracking -> openTrackingConsent()
            R.drawable.ic_profile_video -> openVideoConsent()
        }
    }

    private fun openVideoConsent() {
        ConsentDialogFragment.createVideoConsultationConsent()
                .setOnConsentUpdatedListener(object : ConsentDialogFragment.OnConsentUpdatedListener {
                    override fun onConsentUpdated(success: Boolean) {
                        reload()
                    }
                })
                .showInParent(this)

    }

    private fun openTrackingConsent() {
        // Unlike the other dialogs, this one is created from the activity together with its
        // listener and is not shown through showInParent here.
        ConsentDialogFragment.createTrackingDialog(activity, object : ConsentDialogFragment.OnConsentUpdatedListener {
            override fun onConsentUpdated(success: Boolean) {
                reload()
            }
        })
    }

    private fun openPaymentConsent() {
        ConsentDialogFragment.createPaymentDataConsent()
                .setOnConsentUpdatedListener(object : ConsentDialogFragment.OnConsentUpdatedListener {
                    override fun onConsentUpdated(success: Boolean) {
                        reload()
                    }
                })
                .showInParent(this)
    }

    private fun openHealthXConsent() {
        ConsentDialogFragment.createHealthXConsent()
                .setOnConsentUpdatedListener(object : ConsentDialogFragment.OnConsentUpdatedListener {
                    override fun onConsentUpdated(success: Boolean) {
                        reload()
                    }
                })
                .showInParent(this)
    }

    private fun openAppointmentConsent() {
        ConsentDialogFragment.createAppointmentConsent()
                .setOnConsentUpdatedListener(object : ConsentDialogFragment.OnConsentUpdatedListener {
                    override fun onConsentUpdated(success: Boolean) {
                        reload()
                    }
                })
                .showInParent(this)
    }


}
