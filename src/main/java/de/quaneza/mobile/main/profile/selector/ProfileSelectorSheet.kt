/*
 * Shows a bottom sheet that loads the profiles, lets the user pick one and reports the confirmed
 * choice. ProfileSelectorViewModel owns the data. The sheet draws its state stream, passes list
 * taps to selectProfile, and calls navigateToProfile when the user confirms. Only a
 * ProfileSelected transition reaches listener, and the sheet then dismisses itself. Both
 * subscriptions and the load request are set up in onStart and torn down in onStop, so load runs
 * again each time the sheet starts.
 */
package de.quaneza.mobile.main.profile.selector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileSelectorViewModel
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.profile.ProfileSelectorListener
import de.quaneza.mobile.main.profile.ProfileSelectorListView
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

/**
 * The sheet is its own ProfileSelectorListener: list taps go to the presenter, and only a confirmed
 * selection reaches listener.
 */
class ProfileSelectorSheet(
    context: Context,
    @StringRes title: Int,
    profileId: String? = null,
    val listener: ProfileSelectorListener
) : TrackedBottomSheetDialog(context), ProfileSelectorListener {

    private val errorView: MessageView
    private val progressBar: ProgressBar
    private val profileList: ProfileSelectorListView
    private val confirmButton: Button

    /**
     * Created once per sheet with the optional profileId. It lives across start/stop cycles, and
     * onStop calls refresh on it.
     */
    internal val presenter = ProfileSelectorViewModel(profileId, ServiceLocator2.provideProfileInteractor())
    var stateSubscription: Disposable? = null
    var eventSubscription: Disposable? = null

    init {
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.profile_selector_sheet, null, false)

        view.findViewById<TextView>(R.id.profileTitle).setText(title)

        errorView = view.findViewById(R.id.profileErrorView)
        progressBar = view.findViewById(R.id.profileProgressBar)
        profileList = view.findViewById(R.id.profileList)
        confirmButton = view.findViewById(R.id.profileSelectorConfirm)
        confirmButton.show()
        // Confirming does not notify listener directly. Instead, the presenter emits a
        // ProfileSelected transition, which the subscription set up in onStart handles.
        confirmButton.setOnClickListener {
            presenter.navigateToProfile()
        }

        setContentView(view)
    }

    private fun loadProfiles() {
        presenter.load()
    }

    override fun onStart() {
        super.onStart()

        stateSubscription = presenter.state.subscribe { state ->
            when (state.state) {
                ProfileSelectorViewModel.State.LOADING -> {
                    errorView.collapse()
                    progressBar.show()
                }
                ProfileSelectorViewModel.State.ERROR -> {
                    progressBar.hide()
                    // Tapping retry on the error message calls presenter.load again through
                    // loadProfiles.
                    errorView.showMessageResWithListener(R.string.App_Error) {
                        loadProfiles()
                    }
                }
                ProfileSelectorViewModel.State.SUCCESS -> {
                    progressBar.hide()
                    // A SUCCESS state with no data returns from the lambda only, so the list and
                    // the confirm button keep their previous state.
                    val data = state.data ?: return@subscribe
                    val activeProfile = data.activeProfile

                    profileList.setActiveProfileId(activeProfile?.id)
                    profileList.setProfiles(data.profileList)

                    // The confirm button stays disabled until the presenter reports an active
                    // profile.
                    confirmButton.isEnabled = (data.activeProfile != null)
                }
                ProfileSelectorViewModel.State.INITIAL -> Unit
            }
        }
        eventSubscription = presenter.transitions.subscribe { event ->
            when (event) {
                is ProfileSelectorViewModel.Transition.ProfileSelected -> {
                    listener.onProfile(event.profile)
                    dismiss()
                }
            }
        }

        // The sheet itself receives list taps. onProfile passes them to the presenter, not to
        // listener.
        profileList.setOnProfileSelectedListener(this)

        loadProfiles()
    }

    override fun onStop() {
        super.onStop()

        // This disposal pairs with the subscribe calls in onStart. Without it, each restart would
        // add another set of subscribers.
        stateSubscription?.dispose()
        eventSubscription?.dispose()
        presenter.refresh()
    }

    override fun onProfile(profile: Profile) {
        presenter.selectProfile(profile)
    }
}
