/*
 * Runs document picking as a sequence of steps driven by presenter.transitions. PICK_PROFILE shows
 * a profile sheet, and onProfile moves on to PICK_DOCUMENT. That step loads filters and sets a
 * list controller as the root of childRouter. onItemSelected leads to APPEND_MESSAGE, which pushes
 * a message controller, and its sendMessage ends in DONE, which returns the result to
 * PickerActivity. closeScreen cancels the activity instead. Profiles are loaded only while
 * childRouter has no root, so a restored step is kept. The filter drawer stays locked closed
 * except when showFilter opens it.
 */
package de.quaneza.mobile.picker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.drawerlayout.widget.DrawerLayout
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.conversation.PickerDocumentViewModel
import de.quaneza.mobile.conversation.TrackableItem
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.filter.GetContractStartDate
import de.quaneza.mobile.data.documents.filter.GetFilterCategoriesUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileListLoader
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.main.documents.filter.DocumentFilterView
import de.quaneza.mobile.main.profile.ProfileSelectorListener
import de.quaneza.mobile.main.profile.selector.ProfileSelectorSheet
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.ui.toolbar.OttoToolbar
import java.util.concurrent.TimeUnit

/**
 * The screen for choosing/going through various steps of choosing the document.
 * Container for other child steps.
 */
class DocumentPickerController2(args: Bundle? = null) :
    ViewModelController(args, R.layout.picker_document_controller),
    ProfileSelectorListener, PickerDocumentMessageController.DocumentMessageOwner {
    private var screenName: String? = null

    lateinit var toolbar: OttoToolbar
    private lateinit var pickerRoot: ViewGroup
    private lateinit var errorMessage: MessageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerContent: ViewGroup
    private lateinit var filterView: DocumentFilterView

    /**
     * Created in onViewCreated on pickerContainer, and holds the list and message step
     * controllers.
     */
    private lateinit var childRouter: Router
    /**
     * Stops a second profile sheet from stacking on the first. It is cleared on dismiss and in
     * onDestroyView.
     */
    private var activeDialog: TrackedBottomSheetDialog? = null

    // region View Models

    private val presenter = PickerDocumentViewModel(
        ProfileListLoader(ServiceLocator())
    )

    private fun observeViewModels() {
        presenter.transitions.subscribe {
            // While the profile sheet is the active step, the picker area behind it is hidden.
            pickerRoot.setVisible(it.state != PickerDocumentViewModel.State.PICK_PROFILE)
            when (it.state) {
                PickerDocumentViewModel.State.PICK_PROFILE -> showProfilePicker()

                // The hasRootController check means a repeated PICK_DOCUMENT emission neither
                // reloads the filters nor replaces a list that is already shown.
                PickerDocumentViewModel.State.PICK_DOCUMENT -> if (!childRouter.hasRootController()) {
                    // PICK_DOCUMENT requires a profileId. The `!!` throws if it is null.
                    val profileId = it.profileId!!
                    documentViewModel.loadFilters(profileId)
                    childRouter.setRoot(RouterTransaction.with(PickerDocumentListController(profileId)))
                }

                PickerDocumentViewModel.State.APPEND_MESSAGE -> {
                    val item = it.item!!
                    val itemId = item.id
                    val profileId = it.profileId!!
                    // args must contain DEFAULT_TEXT_KEY. The String constructor puts it there,
                    // but a Bundle passed without it makes this throw.
                    val defaultMessage = args.getString(DEFAULT_TEXT_KEY)!!
                    val documentController = PickerDocumentMessageController(profileId, itemId, defaultMessage)
                    val chatTag = PickerDocumentMessageController::class.java.name
                    // The tag lookup keeps at most one message controller on the child back stack,
                    // even if APPEND_MESSAGE is emitted again.
                    if (childRouter.getControllerWithTag(chatTag) == null) {
                        childRouter.pushController(
                            RouterTransaction.with(documentController)
                                .tag(chatTag)
                                .pushChangeHandler(SlideTransition())
                                .popChangeHandler(SlideTransition())
                        )
                    }
                }

                // DONE needs profileId, attachMessage, and an item with id, name and
                // trackingLabel, all non-null. A null activity skips the call, but an activity of
                // another type makes the cast throw.
                PickerDocumentViewModel.State.DONE -> {
                    (activity as PickerActivity?)?.finishWithDocument(
                        profileId = it.profileId!!,
                        docId = it.item?.id!!,
                        message = it.attachMessage!!,
                        title = it.item?.name!!,
                        trackingLabel = it.item?.trackingLabel!!
                    )
                }

                else -> {}
            }
        }.addTo(destroyViewDisposables)

        // Closes the filter drawer once filters have been applied
        documentViewModel.observeApplied()
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    // With throttleFirst, only the first applied event in each one-second window
                    // closes the drawer. For example, events at 0 ms and 400 ms close it once, and
                    // an event at 1200 ms closes it again.
                    drawerLayout.closeDrawer(drawerContent)
                }.addTo(destroyViewDisposables)
    }

    private fun showProfilePicker() {
        val activity = activity ?: return
        // Nothing is shown if the controller has no activity or if a sheet is already open.
        if (activeDialog != null) return

        val dialog = ProfileSelectorSheet(activity, R.string.Profile_SwitchUserProfile_Attach, listener = this)
        activeDialog = dialog
        dialog.setOnCancelListener {
            // Cancelling the sheet without choosing a profile runs the activity's back handling.
            activity.onBackPressed()
        }
        dialog.setOnDismissListener {
            // Clearing the field lets a later PICK_PROFILE show a new sheet.
            activeDialog = null
        }
        dialog.show()
    }

    /**
     * Created on first use without synchronization. observeViewModels, showFilter and
     * createViewModels all share this one instance.
     */
    val documentViewModel by lazy(LazyThreadSafetyMode.NONE) {
        FilterDocumentPresenter(
            GetContractStartDate(ServiceLocator2.provideProfileInteractor(), DefaultSchedulers()),
            GetFilterCategoriesUseCase(ServiceLocator2.provideProfileInteractor(), DefaultSchedulers())
        )
    }
    // endregion

    // region Life Cycle

    fun showFilter() {
        // onDrawerClosed leaves the content INVISIBLE, so it has to be made visible again before
        // the drawer opens.
        drawerContent.visibility = View.VISIBLE
        // Opens the filter drawer
        drawerLayout.openDrawer(drawerContent)
        // The filter view is given the view model again each time the drawer opens.
        filterView.setViewModel(documentViewModel)
    }

    fun setTitleRes(@StringRes titleRes: Int) {
        // Without a context, the title is left unchanged.
        val context = controllerContext ?: return
        setTitle(context.getString(titleRes))
    }

    override fun setTitle(title: String?) {
        toolbar.setDetailTitle(title)
        // Every title change also shows the back button.
        toolbar.setBackButtonVisible(true)
    }

    /**
     * Stores defaultText under DEFAULT_TEXT_KEY, where the APPEND_MESSAGE step reads it as the
     * message controller's starting text.
     */
    constructor(defaultText: String) : this(BundleBuilder().putString(DEFAULT_TEXT_KEY, defaultText).build())
    // endregion

    /*
     * Picker interface
     */

    fun onItemSelected(item: TrackableItem) {
        // Passes the chosen item to the presenter. APPEND_MESSAGE later reads its id from the
        // transition's item.
        presenter.appendMessage(item)
    }

    // region View

    override fun showErrorMessage(listener: View.OnClickListener?) {
        // The listener is passed through as the action on the error message, which the chat list
        // uses to retry loading.
        errorMessage.showMessageResWithListener(R.string.App_Error, listener)
    }

    override fun showContent() {
        errorMessage.collapse()
    }

    /**
     * Nothing in this class assigns screenName, so this returns null.
     */
    override val trackingName: String? get() = screenName

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        val pickerContainer: ViewGroup = view.findViewById(R.id.pickerContainer)
        toolbar = view.findViewById(R.id.toolbar)
        pickerRoot = view.findViewById(R.id.pickerRoot)
        errorMessage = view.findViewById(R.id.pickerErrorMessage)

        drawerLayout = view.findViewById(R.id.rootDrawer)
        drawerContent = view.findViewById(R.id.drawerContent)
        filterView = view.findViewById(R.id.documentFilterView)
        toolbar.setOnBackButtonClickListener {
            activity?.onBackPressed()
        }
        // Child routers are obtained per container, so the step controllers live inside
        // pickerContainer.
        childRouter = getChildRouter(pickerContainer)
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // Unlocks the drawer
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerContent)
            }

            // Locks the drawer closed and hides its content
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerContent)
                drawerContent.visibility = View.INVISIBLE
            }
        })
        // The drawer starts locked closed, so it can't be swiped open. showFilter is the only way
        // shown here to open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerContent)

        // Runs after every view field above is bound, because the subscription callbacks use them.
        observeViewModels()
        // A child router that already has a root means a step was restored, so profiles load only
        // on a fresh start.
        if (!childRouter.hasRootController()) {
            presenter.loadProfiles()
        }
    }

    override fun onDestroyView(view: View) {
        // The sheet is dismissed before the view goes away, and the field is reset so a new view
        // can show a sheet again.
        activeDialog?.dismiss()
        activeDialog = null
        super.onDestroyView(view)
    }

    /**
     * Reading documentViewModel here creates the lazy instance if it doesn't exist yet.
     */
    override fun createViewModels(): List<LegacyView> = listOf(
        presenter,
        documentViewModel
    )
    // endregion

    // region Profile

    override fun onProfile(profile: Profile) {
        // Choosing a profile moves the presenter on with that profile's id.
        presenter.pickDocument(profile.id)
    }
    // endregion

    /**
     * Interface for PickerDocumentMessageController.
     */

    override fun closeScreen() {
        // If the controller is detached, nothing happens. Otherwise the activity finishes with
        // RESULT_CANCELED and no data.
        val parent: Activity = activity ?: return
        parent.setResult(Activity.RESULT_CANCELED)
        parent.finish()
    }

    override fun sendMessage(message: String?) {
        // The message is passed as given, including null.
        presenter.finish(message)
    }

    companion object {
        /**
         * Shared by the String constructor, which writes it, and the APPEND_MESSAGE step, which
         * reads it.
         */
        const val DEFAULT_TEXT_KEY = "default_text"
    }
}
