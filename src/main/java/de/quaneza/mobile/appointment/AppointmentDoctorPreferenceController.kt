/*
 * Drives the booking step where the user picks any doctor, a specific doctor, or one of their
 * recently used doctors. State from the view model fills a swipeable list through a
 * DiffUtil-backed adapter. Transitions from the view model start a selection, send analytics
 * events or show a blocking alert. Swiping a row removes it from the adapter at once, but the view
 * model is told to delete it only when the undo snackbar closes without its undo action. Every
 * view reference must be bound before `observeViewModel` subscribes, because both subscribers
 * write to those views.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.BookingLastDoctorDeleteEvent
import de.quaneza.mobile.analytics.events.BookingLastDoctorMarkedEvent
import de.quaneza.mobile.data.appointment.IDoctorRepository
import de.quaneza.mobile.data.appointment.LastDoctorViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.getControllerString
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setActionWithIcon
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.DividerItemDecoration
import de.quaneza.mobile.widget.StatefulActionButton
import de.quaneza.mobile.widget.SwipeActionCallback

/**
 * The screen name and layout go to the base screen. The bundle may carry the doctor type under
 * `ARG_DOCTOR_TYPE`.
 */
class AppointmentDoctorPreferenceController(bundle: Bundle? = null) :
    AppointmentBaseScreen(bundle, "booking_doctor_preference", R.layout.appointment_doctor_preference_controller) {

    /**
     * Resolved on first access, using the doctor type from the bundle, or null when the argument
     * is absent. The first direct use is in `observeViewModel`; the adapter lambdas only reach it
     * later, on click.
     */
    private val viewModel: LastDoctorViewModel by lazy {
        appointment.getDoctorPreference(bundle?.getString(ARG_DOCTOR_TYPE))
    }

    /**
     * These lateinit views are assigned in `onViewCreated`. Reading any of them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var root: ViewGroup
    private lateinit var appointmentChoiceAnyArrow: ImageView
    private lateinit var appointmentChoiceAnyProgress: ProgressBar
    private lateinit var appointmentChoiceSpecificArrow: ImageView
    private lateinit var appointmentChoiceSpecificProgress: ProgressBar
    private lateinit var lastDocsHeader: TextView
    private lateinit var appointmentChoiceLastDoctors: RecyclerView
    /**
     * Holds the current undo snackbar so a new swipe or a view detach can dismiss it, which
     * commits the pending delete.
     */
    private var snackBar: Snackbar? = null

    /**
     * Wraps a bare doctor type in a bundle under `ARG_DOCTOR_TYPE`, where the lazy `viewModel`
     * reads it back.
     */
    constructor(doctorType: String? = null) : this(
        BundleBuilder().putString(ARG_DOCTOR_TYPE, doctorType).build()
    )

    override fun getTitle(context: Context): String? = context.getString(R.string.Appointment_Choice_Header)

    override fun getActionButton(): StatefulActionButton? = null

    /**
     * Always returns true, so back is consumed here even when `lazyValue` is null and nothing is
     * forwarded.
     */
    override fun handleBack(): Boolean {
        lazyValue?.onNext()
        return true
    }

    /**
     * Binds the views, wires the header link, the list adapter and swipe-to-delete, then
     * subscribes to the view model.
     */
    override fun onViewCreated(view: View, context: Context) {
        val anyChoice: TextView = view.findViewById(R.id.appointmentChoiceAny)
        appointmentChoiceAnyArrow = view.findViewById(R.id.appointmentChoiceAnyArrow)
        appointmentChoiceAnyProgress = view.findViewById(R.id.appointmentChoiceAnyProgress)
        val specificChoice: TextView = view.findViewById(R.id.appointmentChoiceSpecific)
        appointmentChoiceSpecificArrow = view.findViewById(R.id.appointmentChoiceSpecificArrow)
        appointmentChoiceSpecificProgress = view.findViewById(R.id.appointmentChoiceSpecificProgress)
        val headerView: TextView = view.findViewById(R.id.appointmentChoiceHeader)
        lastDocsHeader = view.findViewById(R.id.lastDocsHeader)
        appointmentChoiceLastDoctors = view.findViewById(R.id.appointmentChoiceLastDoctors)
        root = view.findViewById(R.id.root)

        // The same string is both the span text to match in the subheader and the number that
        // `openEmergencyLink` dials.
        val linkText = context.getString(R.string.Appointment_Disclaimer_NotForEmergency_Link)
        val subheader = context.getString(R.string.Appointment_Choice_Subheader)
        // Without `LinkMovementMethod` the click span would never receive touch events.
        headerView.movementMethod = LinkMovementMethod.getInstance()
        val spannableSubheader = SpannableString(subheader)
        headerView.text = spannableSubheader.applyClickSpan(linkText, { openEmergencyLink() })

        (anyChoice.parent as View).setOnClickListener(::onAnyClicked)
        (specificChoice.parent as View).setOnClickListener(::onSpecificClicked)
        // Row taps go to `selectLastDoctor` and star taps to `toggleFavourite`; results come back
        // as transitions, not direct callbacks.
        appointmentChoiceLastDoctors.apply {
            adapter = LastDoctorAdapter(
                { iDoctorInfo -> viewModel.selectLastDoctor(iDoctorInfo) },
                { iDoctorInfo -> viewModel.toggleFavourite(iDoctorInfo) }
            )
            addItemDecoration(DividerItemDecoration(context, paddingResStart = 0))
        }
        // Only swipes toward the start are enabled. The left action listener receives the swiped
        // adapter position and hands it to `deleteItem`.
        val swipeCallBack = SwipeActionCallback.Builder(context)
            .setSwipeFlags(ItemTouchHelper.START)
            .setRightIcon(R.drawable.ic_delete_white, R.dimen.swipe_actions_icon_min_size)
            .setHapticThreshold(R.dimen.swipe_actions_haptic_x_threshold)
            .setRightBackgroundColor(R.color.danger)
            .setBackground(R.color.light_grey)
            .setLeftActionListener { position -> deleteItem(position) }
            .build()
        ItemTouchHelper(swipeCallBack).attachToRecyclerView(appointmentChoiceLastDoctors)

        // Subscribing before `checkCovidAlert` means a `ShowAlertTransition` emitted by that check
        // already has a subscriber.
        observeViewModel()
        viewModel.checkCovidAlert()
    }

    /**
     * Dismissing here fires `onDismissed` with a manual event, so a delete awaiting undo is
     * committed rather than dropped when the view goes away.
     */
    override fun onDetachView(view: View) {
        super.onDetachView(view)
        snackBar?.dismiss()
    }

    /**
     * Both subscriptions are disposed with `destroyViewDisposables`. The load is requested only
     * after subscribing, so its resulting state has a receiver.
     */
    private fun observeViewModel() {
        viewModel.observeState().subscribe(::updateLastDoctors).addTo(destroyViewDisposables)
        viewModel.observeTransitions().subscribe(::handleViewModelEvent).addTo(destroyViewDisposables)
        viewModel.loadLastDoctors()
    }

    /**
     * Hides the section header for an empty list. The adapter receives a copy, so later adapter
     * edits do not touch the view model's list.
     */
    private fun updateLastDoctors(choice: LastDoctorViewModel.ChoiceState) {
        lastDocsHeader.setVisible(choice.doctorList.isNotEmpty())
        (appointmentChoiceLastDoctors.adapter as LastDoctorAdapter).updateItems(choice.doctorList.toMutableList())
    }

    /**
     * Selections are handed on, favourite and refresh transitions become analytics events, and the
     * alert transition opens a dialog.
     */
    private fun handleViewModelEvent(event: LastDoctorViewModel.Transition) {
        when (event) {
            is LastDoctorViewModel.Transition.SelectionTransition -> applySelection(event.result)
            is LastDoctorViewModel.Transition.FavouriteTransition -> sendEvent(BookingLastDoctorMarkedEvent(event.mark))
            is LastDoctorViewModel.Transition.RefreshTransition -> sendEvent(BookingLastDoctorDeleteEvent())
            is LastDoctorViewModel.Transition.ShowAlertTransition -> {
                // `getActivity()!!` throws if the screen has no activity. The dialog is not
                // cancelable, so it closes only through one of its two buttons.
                AlertDialogBuilder(getActivity()!!)
                    .setTitle(R.string.Alert_Booking_CovidVaccine_Title)
                    .setMessage(R.string.Alert_Booking_CovidVaccine_Message)
                    .setPositiveButton(R.string.Alert_Booking_CovidVaccine_VisitWebsite, ::openCovidVaccineWebsite)
                    .setNegativeButton(R.string.App_Close, ::onCloseClicked)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    private fun openCovidVaccineWebsite(di: DialogInterface, i: Int) {
        Navigator.openBrowser(controllerContext, getControllerString(R.string.Alert_Booking_CovidVaccine_Website))
    }

    /**
     * Intentionally empty; it only gives the negative button a handler.
     */
    private fun onCloseClicked(di: DialogInterface, i: Int) {}

    /**
     * A null `doctorInfo` means the "any" or "specific" row was chosen. Id "any" puts the spinner
     * on the any row, and every other id puts it on the specific row. A selection that carries a
     * doctor is forwarded without a spinner.
     */
    private fun applySelection(selection: LastDoctorViewModel.DoctorSelection) {
        if (selection.doctorInfo == null) {
            val isAny = selection.id == "any"
            if (isAny) setLoadingState(appointmentChoiceAnyArrow, appointmentChoiceAnyProgress)
            else setLoadingState(appointmentChoiceSpecificArrow, appointmentChoiceSpecificProgress)
            lazyValue?.onChoiceSelected(selection)
        } else {
            lazyValue?.onDoctorPreferenceSelected(selection)
        }
    }

    /**
     * Each call adds a new loading subscription that lives until the view is destroyed. The arrow
     * and the spinner swap visibility on every emitted value.
     */
    private fun setLoadingState(arrowView: View, loaderView: View) {
        lazyValue?.observeLoading()?.subscribe { updateLoadingState(arrowView, loaderView, it) }?.addTo(destroyViewDisposables)
    }

    private fun updateLoadingState(arrowView: View, loaderView: View, isLoading: Boolean) {
        arrowView.setVisible(!isLoading)
        loaderView.setVisible(isLoading)
    }

    /**
     * Does nothing when the controller has no activity.
     */
    private fun openEmergencyLink() {
        val activity = getActivity() ?: return
        Navigator.dialPhone(activity, activity.getString(R.string.Appointment_Disclaimer_NotForEmergency_Link))
    }

    /**
     * false selects "any"; `onSpecificClicked` passes true for "specific".
     */
    private fun onAnyClicked(view: View) {
        viewModel.selectAnyOrSpecific(false)
    }

    private fun onSpecificClicked(view: View) {
        viewModel.selectAnyOrSpecific(true)
    }

    /**
     * Dismissing the previous snackbar first commits its pending delete before a new one starts.
     * For example, swiping row 2 removes it at once. Undo puts it back at index 2, while a
     * timeout, swipe or manual dismissal calls `deleteDoctor`.
     */
    private fun deleteItem(position: Int) {
        snackBar?.dismiss()
        val itemAdapter = appointmentChoiceLastDoctors.adapter as LastDoctorAdapter
        val item = itemAdapter.removeItem(position)
        // The removed item is captured in this callback and in the undo lambda, so each snackbar
        // acts on its own doctor.
        snackBar = Snackbar.make(root, R.string.Appointment_Choice_LastDoctors_Deleted, Snackbar.LENGTH_SHORT).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                // Only an undo action keeps the doctor; every other dismissal deletes it
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT
                    || event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE
                    || event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE
                    || event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL) {
                    viewModel.deleteDoctor(item)
                }
            }
        }).setActionWithIcon(R.drawable.ic_undo, R.string.App_Undo) { restoreItem(position, item) }
        snackBar?.show()
    }

    /**
     * Reinserts the doctor at the index it was swiped from.
     */
    private fun restoreItem(position: Int, doctor: IDoctorRepository.DoctorInfo) {
        (appointmentChoiceLastDoctors.adapter as LastDoctorAdapter).insertItem(position, doctor)
    }

    /**
     * Owns the displayed list. Insert, remove and full updates all mutate `items` and send the
     * matching change notification.
     */
    private class LastDoctorAdapter(
        private val listener: (IDoctorRepository.DoctorInfo) -> Unit,
        private val favourite: (IDoctorRepository.DoctorInfo) -> Unit
    ) : RecyclerView.Adapter<DoctorViewHolder>() {

        val items = mutableListOf<IDoctorRepository.DoctorInfo>()

        fun insertItem(position: Int, item: IDoctorRepository.DoctorInfo) {
            items.add(position, item)
            notifyItemInserted(position)
        }

        /**
         * The list entry is removed before `notifyItemRemoved`, so the RecyclerView sees a size
         * that matches the notification.
         */
        fun removeItem(position: Int): IDoctorRepository.DoctorInfo {
            val item = items[position]
            items.removeAt(position)
            notifyItemRemoved(position)
            return item
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: DoctorViewHolder, position: Int) {
            holder.bind(items[position], listener, favourite)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.appointment_specific_doctor_item, parent, false)
            return DoctorViewHolder(view)
        }

        /**
         * `oldItems` is the same list object as `items`, so the diff must be computed before
         * `clear()`. Computing it afterward would compare against an empty old list and lose the
         * move and change animations.
         */
        fun updateItems(newItems: List<IDoctorRepository.DoctorInfo>) {
            val oldItems = items
            val diffUtil = DiffUtil.calculateDiff(DoctorDiffCallback(oldItems, newItems))
            items.clear()
            items.addAll(newItems)
            diffUtil.dispatchUpdatesTo(this)
        }

        /**
         * Identity is name plus type identifier, and content is favourite, city, zip and phone. A
         * doctor whose favourite flag flipped is therefore reported as changed in place rather
         * than removed and re-added.
         */
        class DoctorDiffCallback(
            private val oldList: List<IDoctorRepository.DoctorInfo>,
            private val newList: List<IDoctorRepository.DoctorInfo>
        ) : DiffUtil.Callback() {
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldList[oldItemPosition]
                val newItem = newList[newItemPosition]
                return oldItem.favourite == newItem.favourite
                        && oldItem.city == newItem.city
                        && oldItem.zip == newItem.zip
                        && oldItem.phoneNumber == newItem.phoneNumber
            }

            override fun getOldListSize() = oldList.size
            override fun getNewListSize() = newList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldList[oldItemPosition]
                val newItem = newList[newItemPosition]
                return oldItem.name == newItem.name
                        && oldItem.typeIdentifier == newItem.typeIdentifier
            }
        }
    }

    /**
     * Looks up its three views once per holder and reuses them across binds.
     */
    class DoctorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView = itemView.findViewById<TextView>(R.id.title)
        private val subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
        private val favouriteView = itemView.findViewById<ImageView>(R.id.favourite)

        fun bind(
            item: IDoctorRepository.DoctorInfo,
            listener: (IDoctorRepository.DoctorInfo) -> Unit,
            favourite: (IDoctorRepository.DoctorInfo) -> Unit
        ) {
            // Prefers the free-text type. Null or "" falls back to `typeName`.
            val subtitle = if (item.typeFreeText.isNullOrEmpty()) item.typeName else item.typeFreeText
            titleView.text = item.name
            subtitleView.text = subtitle
            // The selected state of the icon mirrors the favourite flag.
            favouriteView.isSelected = item.favourite
            // Listeners are replaced on every bind, so a recycled holder reports the item it
            // currently shows.
            itemView.setOnClickListener { view -> onItemClick(listener, item, view) }
            favouriteView.setOnClickListener { view -> onFavouriteClick(favourite, item, view) }
        }

        private fun onItemClick(
            listener: (IDoctorRepository.DoctorInfo) -> Unit,
            item: IDoctorRepository.DoctorInfo,
            view: View
        ) = listener(item)

        private fun onFavouriteClick(
            favourite: (IDoctorRepository.DoctorInfo) -> Unit,
            item: IDoctorRepository.DoctorInfo,
            view: View
        ) = favourite(item)
    }

    /**
     * A single key shared by the secondary constructor and the lazy `viewModel` lookup.
     */
    companion object {
        const val ARG_DOCTOR_TYPE = "arg_doctor_type"
    }
}
