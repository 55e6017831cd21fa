/*
 * Runs an add-child form whose inputs (name and surname watchers, date pickers, gender toggle,
 * certificate tiles) are forwarded to AddChildViewModel. The view model answers on two streams:
 * states, which renderState draws onto the whole form, and one-off transitions, which
 * handleTransition turns into dialogs, pickers, scan launches or leaving the screen. Both
 * subscriptions go into one CompositeDisposable in onViewCreated and are cleared, together with
 * the text watchers, in onDestroyView. View model state is saved to and restored from the
 * view-state bundle. Certificate scans run in a separate activity started for a result, and that
 * result is fed back into the view model.
 */
package de.quaneza.mobile.main.profile.addchild

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.annotation.StringRes
import androidx.cardview.widget.CardView

import androidx.core.view.ViewCompat

import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.validation.AddChildViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.upload.ScanActivity
import de.quaneza.mobile.main.profile.ProfileDetailController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.clearTint
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.getControllerString
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.getThemeDrawableRes
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setActionWithIcon
import de.quaneza.mobile.deeplinks.util.setErrorRes
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setTintColor
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.AlertBottomSheet
import de.quaneza.scanlib.ScanConfig

import java.io.Serializable
import java.util.Calendar
import java.util.Date

import io.reactivex.disposables.CompositeDisposable

/** Controller displaying add child form. */
class AddChildController : ProfileDetailController() {

  override val trackingName = "add_child"


  override fun shouldLoadOnCreate() = false

  /** Add child view model, created by [ServiceLocator]. */
  private val viewModel by lazy {
    // Built lazily on first use and then kept for the controller's lifetime, so it survives view
    // recreation. The context must already be available at that first use, or the non-null
    // assertion throws.
    ServiceLocator3.addChildViewModel(controllerContext!!)
  }

  override fun onRestoreViewState(view: View, savedViewState: Bundle) {
    // The bundle may hold null under STATE_KEY, for example when the saved state was not
    // Serializable, and that null is passed to setState as it is.
    viewModel.setState(savedViewState.getSerializable(STATE_KEY))
  }

  override fun onSaveViewState(view: View, outState: Bundle) {
    val savedState = viewModel.getState()
    // The safe cast stores null instead of throwing when the view model state does not implement
    // Serializable.
    outState.putSerializable(STATE_KEY, savedState as? Serializable)
  }

  /**
   * clear() rather than dispose() is used on this in onDestroyView, so the same container can take
   * new subscriptions when the view is created again.
   */
  private val disposables = CompositeDisposable()

  /**
   * At most one dialog is tracked: each new one dismisses the previous one first, and onDetach
   * dismisses whatever is left.
   */
  private var dialog: Dialog? = null

  /**
   * Same single-instance rule as dialog, for the document-deleted snackbar.
   */
  private var snackbar: Snackbar? = null

  /**
   * Points at the most recently built picker; it is replaced on every showDatePicker call and
   * nulled in onContextAvailable.
   */
  private var datePicker: MaterialDatePicker<Long>? = null

  /** Flag that defines whether document was scanned. */
  private var documentScanned = false

  /**
   * Assigned at the start of onViewCreated, before subscribeState, because renderState formats
   * dates with it.
   */
  private lateinit var dateFormatter: DateFormatter

  /**********************************
   ***             Views          ***
   ***********************************/

  private lateinit var root: ViewGroup

  private lateinit var genderSelector: MaterialButtonToggleGroup

  private lateinit var childName: EditText

  private lateinit var childNameInputLayout: TextInputLayout

  private lateinit var childSurname: EditText

  private lateinit var childSurnameInputLayout: TextInputLayout

  private lateinit var startDate: EditText

  private lateinit var birthDate: EditText

  private lateinit var progressBar: ProgressBar

  /** Overlay shown together with [progressBar] while the child is being submitted. */
  private lateinit var progressOverlay: View

  private lateinit var birthCertificate: CertificateViewHolder

  private lateinit var examinationCertificate: CertificateViewHolder

  private lateinit var addChildConfirm: Button

  /*************************************
   ***             Text Watchers     ***
   **************************************/

  private lateinit var childNameTextWatcher: TextWatcher

  /**
   * Both watchers are kept only so onDestroyView can detach them from the EditTexts.
   */
  private lateinit var childSurnameTextWatcher: TextWatcher

  /*************************************
   ***       View Creation             ***
   **************************************/

  override fun onViewCreated(view: View, context: Context) {
    // Dates are shown as day, short month name and full year, following the user's language
    // settings.
    dateFormatter = ServiceLocator2.provideLanguageSettings(context).let {
      RelativeDateFormatter.dayShortMonthFullYear(it)
    }
    root = view.findViewById(R.id.addChildRoot)
    genderSelector = view.findViewById(R.id.addChildGenderSelector)
    childName = view.findViewById(R.id.addChildName)
    childNameInputLayout = view.findViewById(R.id.addChildNameParent)
    childSurname = view.findViewById(R.id.addChildSurname)
    childSurnameInputLayout = view.findViewById(R.id.addChildSurnameParent)
    startDate = view.findViewById(R.id.addChildStartDate)
    birthDate = view.findViewById(R.id.addChildBirth)
    progressOverlay = view.findViewById(R.id.addChildProgressOverlay)
    progressBar = view.findViewById(R.id.addChildProgressBar)
    birthCertificate = CertificateViewHolder(view.findViewById(R.id.addChildBirthCertificate))
    examinationCertificate = CertificateViewHolder(
      view.findViewById(R.id.addChildExaminationCertificate)
    )
    addChildConfirm = view.findViewById(R.id.addChildConfirm)
    // The views and the formatter must be assigned before subscribing, since renderState uses
    // them. Listeners come last, so any state emitted right on subscribe fills the fields before a
    // text watcher exists and is not sent back to the view model.
    subscribeState()
    subscribeTransitions()
    setupListeners()
  }

  /**
   * Not attached to the container here; the framework attaches the returned view itself.
   */
  override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View =
    inflater.inflate(R.layout.profile_addchild_controller, container, false)

  override fun getSubmitTitleResId() = R.string.Profile_AddChild

  /*************************************
   ***       View Destruction          ***
   **************************************/

  override fun onDestroyView(view: View) {
    KeyboardUtils.hideKeyboard(view)
    // Stops state and transition delivery to a view that is going away. Together with the watcher
    // removal, it keeps a new view from getting doubled callbacks.
    disposables.clear()
    childName.removeTextChangedListener(childNameTextWatcher)
    childSurname.removeTextChangedListener(childSurnameTextWatcher)
    super.onDestroyView(view)
  }

  override fun onDetach(view: View) {
    // Dialog and snackbar are tied to the current window, so they are closed when the view
    // detaches rather than left showing.
    dialog?.dismiss()
    snackbar?.dismiss()
    super.onDetach(view)
  }

  /*************************************
   ***  Date picker Creation/Handling  ***
   **************************************/

  private fun showDatePicker(date: Date?, onDateSelected: (Long) -> Unit) {
    // Builds a new picker on every call. The selectable range runs from 20 years ago to 1 year
    // ahead of today. With a non-null date, only days from that date on can be picked; with null,
    // only days up to today. Example: tapping the birth date passes null, so future days are
    // disabled even though the range extends a year ahead.
    val datePickerBuilder = MaterialDatePicker.Builder.datePicker()
    val constraintsBuilder = CalendarConstraints.Builder()
    val minDateLimit = Calendar.getInstance()
    minDateLimit.add(Calendar.YEAR, MIN_DATE_YEARS_OFFSET)
    constraintsBuilder.setStart(minDateLimit.timeInMillis)
    val maxDateLimit = Calendar.getInstance()
    maxDateLimit.add(Calendar.YEAR, MAX_DATE_YEARS_OFFSET)
    constraintsBuilder.setEnd(maxDateLimit.timeInMillis)
    // DateValidatorPointForward.from allows selections at or after the given millis, and
    // DateValidatorPointBackward.now allows selections at or before the current moment.
    constraintsBuilder.setValidator(if (date != null) DateValidatorPointForward.from(date.time) else
      DateValidatorPointBackward.now())
    datePickerBuilder.setCalendarConstraints(constraintsBuilder.build())
    datePicker = datePickerBuilder.build()
    // The picker hands back its selection as epoch milliseconds, which callers wrap in Date.
    datePicker?.addOnPositiveButtonClickListener { newDate -> onDateSelected(newDate) }
    // Throws if the hosting activity is absent or not a BaseActivity.
    datePicker?.show((activity as BaseActivity).supportFragmentManager, DATE_PICKER_TAG)
  }

  /*************************************
   ***       Scanner handling          ***
   **************************************/

  private fun launchDocumentScan(requestCode: Int, @StringRes documentNameRes: Int) {
    val context = controllerContext!!
    val documentName = context.getString(documentNameRes)
    // The scan screen receives the localized document name from the given string resource.
    val documentScanIntent = ScanActivity.createIntent(context, docName = documentName,
      isNormalFlow = false)
    // With CLEAR_TOP, an existing ScanActivity in the task is brought forward and the activities
    // above it are removed, instead of a second instance being stacked.
    documentScanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The request code is how onActivityResult tells the birth certificate scan from the
    // examination scan.
    startActivityForResult(documentScanIntent, requestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The failure extra is checked before the result code, so an intent carrying it goes to
    // proceedAfterSubmit whatever the result code is.
    if (data != null && data.hasExtra("document_scan_failed")) {
      viewModel.proceedAfterSubmit()
    } else if (resultCode == Activity.RESULT_OK) {
      // Set for every OK result, even one with an unknown request code. finishAddChild reads it to
      // decide whether to reset the scanner.
      documentScanned = true
      when (requestCode) {
        REQUEST_BIRTH_CERTIFICATE -> viewModel.reloadDocuments()
        REQUEST_EXAMINATION_CERTIFICATE -> viewModel.loadDocuments()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Replaces any open dialog. The positive button has no listener, so it only closes the dialog.
   */
  private fun showInitializationError() {
    val context = controllerContext
    dialog?.dismiss()
    dialog = AlertDialogBuilder(context!!)
      .setMessage(R.string.Documents_Upload_InitializationFailed)
      .setPositiveButton(R.string.App_Close, null)
      .show()
  }

  /**
   * Any current snackbar is dismissed first. Its undo action runs retryAction, which the callers
   * use to reattach the deleted documents.
   */
  private fun showDocumentDeletedSnackbar(retryAction: View.OnClickListener) {
    snackbar?.dismiss()
    val newSnackbar = Snackbar.make(root, R.string.AddChild_DocumentDeleted,
      Snackbar.LENGTH_SHORT).setActionWithIcon(R.drawable.ic_undo, R.string.App_Undo, retryAction)

    newSnackbar.show()
    snackbar = newSnackbar
  }

  /*************************************
   ***       State Management          ***
   **************************************/

  private fun subscribeState() {
    viewModel.stateStream.subscribe {
      renderState(it)
    }.addTo(disposables)

    viewModel.subscribeUheftCheck()
  }

  /**
   * Redraws every field from the full state on each emission, so any state clears earlier errors
   * unless it marks a field invalid again.
   */
  private fun renderState(state: AddChildViewModel.AddChildState) {
    val nameState = state.name
    childName.setTextIfChanged(nameState.value)
    // Only TextFieldInvalid shows the error; every other text state sets the error to null.
    if (nameState is AddChildViewModel.TextFieldState.TextFieldInvalid) {
      childNameInputLayout.setErrorRes(R.string.AddChild_TextValidation)
    } else {
      childNameInputLayout.error = null
    }

    val surnameState = state.surname
    childSurname.setTextIfChanged(surnameState.value)
    if (surnameState is AddChildViewModel.TextFieldState.TextFieldInvalid) {
      childSurnameInputLayout.setErrorRes(R.string.AddChild_TextValidation)
    } else {
      childSurnameInputLayout.error = null
    }

    // The text is a formatted date only for DateFieldSet; any other date state passes null.
    birthDate.setTextIfChanged(
      (state.birthDate as? AddChildViewModel.DateFieldState.DateFieldSet)?.let {
        dateFormatter.format(it.date)
      })

    startDate.setTextIfChanged(
      (state.startDate as? AddChildViewModel.DateFieldState.DateFieldSet)?.let {
        dateFormatter.format(it.date)
      })

    birthCertificate.render(state.birthCertificates)
    examinationCertificate.render(state.examinationCertificates)

    // Rendered last, after all fields have been updated from the same state.
    renderConfirmButton(state.confirmButton)

  }

  /*************************************
   ***       View Handling             ***
   **************************************/

  private fun setupListeners() {
    childNameTextWatcher = childName.addTextChangeCallback {
      viewModel.setName(it)
    }

    childSurnameTextWatcher = childSurname.addTextChangeCallback {
      viewModel.setSurname(it)
    }

    birthDate.setOnClickListener {
      // Birth date opens the picker directly with no lower bound, so only past days up to today
      // are allowed.
      showDatePicker(null) {
        viewModel.setBirthDate(Date(it))
      }
    }

    startDate.setOnClickListener {
      // The start date goes through the view model instead. It answers with a ShowDatePicker
      // transition whose date becomes the picker's lower bound.
      viewModel.openDatePicker()
    }

    addChildConfirm.setOnClickListener {
      // The flag is true only when the female button is checked; nothing checked or any other
      // button gives false.
      viewModel.submit(genderSelector.checkedButtonId == R.id.addChildFemale)
    }

    // The first listener handles a tap on the whole tile, the second a tap on its action icon.
    birthCertificate.setClickListeners({
      viewModel.onBirthCertificateNext()
    }, {
      viewModel.removeBirthdayCertificate()
    })

    examinationCertificate.setClickListeners({
      viewModel.onExaminationCertificateNext()
    }, {
      viewModel.removeExaminationCertificate()
    })
  }

  private fun renderConfirmButton(state: AddChildViewModel.ConfirmButtonState) {
    // The button is enabled for every state except ConfirmButtonDisabled, including Loading and
    // Error.
    addChildConfirm.isEnabled = state !is AddChildViewModel.ConfirmButtonState.ConfirmButtonDisabled

    // While loading, the overlay and spinner cover the button and its label is blanked. Any other
    // state restores the localized send label.
    if (state is AddChildViewModel.ConfirmButtonState.ConfirmButtonLoading) {
      progressOverlay.show()
      progressBar.show()
      addChildConfirm.text = ""
    } else {
      progressBar.hide()
      progressOverlay.hide()
      addChildConfirm.text = getControllerString(R.string.AddChild_Send)
    }

    // On error a retry message resubmits with the gender checked at retry time, not at the first
    // attempt. Every non-error state hides messages, so the retry disappears on the next emission.
    if (state is AddChildViewModel.ConfirmButtonState.ConfirmButtonError) {
      showErrorRetry {
        viewModel.submit(genderSelector.checkedButtonId == R.id.addChildFemale)
      }
    } else {
      hideMessages()
    }
  }

  /**
   * Declared inner so it can read the controller's resources for the card elevation.
   */
  private inner class CertificateViewHolder(val view: View) {
    private val preview = view.findViewById<ImageView>(R.id.preview)
    private val action = view.findViewById<ImageView>(R.id.action)
    private val previewCard = view.findViewById<CardView>(R.id.previewCard)

    fun setClickListeners(itemClickListener: View.OnClickListener,
                          deleteClickListener: View.OnClickListener) {
      view.setOnClickListener(itemClickListener)
      action.setOnClickListener(deleteClickListener)
    }

    fun render(documentState: AddChildViewModel.CertificateState) {
      // The tile is hidden only for CertificateRejected. The other two branches below decide how
      // it looks and which part takes clicks.
      view.setVisible(documentState !is AddChildViewModel.CertificateState.CertificateRejected)
      // When empty, the whole tile is the tap target for adding, and the plus icon is a tinted
      // decoration that takes no clicks.
      if (documentState is AddChildViewModel.CertificateState.CertificateNotSet) {
        preview.setImageDrawable(null)
        preview.setBackgroundResource(R.drawable.attach_file)
        action.setImageResource(R.drawable.ic_add)
        ViewCompat.setElevation(previewCard, 0f)
        view.isClickable = true
        action.isClickable = false
        action.background = null
        action.setTintColor(action.context.getThemeColor(R.attr.colorPrimary))
      } else {
        // With a document set, the tile is raised and no longer clickable, and only the delete
        // icon, with its borderless ripple, responds.
        preview.setImageResource(R.drawable.ic_document_default)
        preview.background = null
        ViewCompat.setElevation(previewCard, resources!!.getDimension(R.dimen.item_elevation))
        action.setImageResource(R.drawable.ic_delete)
        action.setBackgroundResource(
          action.context.getThemeDrawableRes(android.R.attr.selectableItemBackgroundBorderless))
        view.isClickable = false
        action.isClickable = true
        action.clearTint()
      }
    }
  }

  private fun subscribeTransitions() {
    viewModel.transitionStream.subscribe {
      handleTransition(it)
    }.addTo(disposables)
  }

  private fun handleTransition(transition: AddChildViewModel.AddChildTransition) {
    // Every transition, whatever its type, first closes the keyboard and drops focus from both
    // text fields.
    KeyboardUtils.hideKeyboard(root)
    childName.clearFocus()
    childSurname.clearFocus()
    when (transition) {
      is AddChildViewModel.AddChildTransition.NavigateBack -> finishAddChild()
      is AddChildViewModel.AddChildTransition.ShowExitConfirmation -> {
        // Replaces any open dialog. "No" only closes it, while "Yes" leaves the screen through
        // finishAddChild.
        dialog?.dismiss()
        val context = controllerContext!!
        dialog = AlertDialogBuilder(context)
          .setTitle(R.string.AddChild_CloseWarning_Title)
          .setMessage(R.string.AddChild_CloseWarning_Message)
          .setNegativeButton(R.string.App_No, null)
          .setPositiveButton(R.string.App_Yes) { _, _ -> finishAddChild() }
          .show()
      }
      is AddChildViewModel.AddChildTransition.ShowDatePicker -> {
        // The transition's date is the earliest start date allowed; when it is absent, only days
        // up to today can be picked.
        showDatePicker(transition.date) { viewModel.setStartDate(Date(it)) }
      }
      is AddChildViewModel.AddChildTransition.ShowBirthCertificateDialog -> {
        launchDocumentScan(REQUEST_BIRTH_CERTIFICATE, R.string.AddChild_RequiredDocuments_BirthCertificate)
      }
      is AddChildViewModel.AddChildTransition.ShowExaminationCertificateDialog -> {
        launchDocumentScan(REQUEST_EXAMINATION_CERTIFICATE, R.string.AddChild_RequiredDocuments_Examination)
      }
      is AddChildViewModel.AddChildTransition.ShowNewbornForm -> {
        // The controller is popped before the bottom sheet is built and shown.
        finishAddChild()
        AlertBottomSheet.Builder(controllerContext!!)
          .setTitleRes(R.string.AddChild_Success_Newborn_Title)
          .setMessageRes(R.string.AddChild_Success_Newborn_Message)
          .setIconRes(R.drawable.ic_add_child_newborn)
          .build().show()
      }
      is AddChildViewModel.AddChildTransition.ShowNonNewbornForm -> {
        finishAddChild()
        AlertBottomSheet.Builder(controllerContext!!)
          .setTitleRes(R.string.AddChild_Success_NonNewborn_Title)
          .setMessageRes(R.string.AddChild_Success_NonNewborn_Message)
          .setIconRes(R.drawable.ic_add_child_non_newborn)
          .build().show()
      }
      is AddChildViewModel.AddChildTransition.ShowSubmitSuccess -> {
        showInitializationError()
      }
      is AddChildViewModel.AddChildTransition.ShowBirthCertificates -> {
        // The undo action reattaches the URIs carried by this transition, so it restores exactly
        // the documents that were removed.
        showDocumentDeletedSnackbar {
          viewModel.attachBirthdayCertificates(transition.uris)
        }
      }
      is AddChildViewModel.AddChildTransition.ShowExaminationCertificates -> {
        showDocumentDeletedSnackbar {
          viewModel.attachExaminationCertificates(transition.uris)
        }
      }
    }
  }

  /**
   * Pops this controller; beforehand, the scanner is reset only if a scan returned RESULT_OK
   * during this controller's life.
   */
  private fun finishAddChild() {
    if (documentScanned) {
      ScanConfig.createScanner(controllerContext!!).reset()
    }
    router.popCurrentController()
  }

  override fun handleBack(): Boolean {
    // Back presses are always consumed here. The view model answers with NavigateBack or
    // ShowExitConfirmation, and handleTransition acts on it.
    viewModel.onBackPressed()
    return true
  }

  /*************************************
   ***       Lifecycle Handling        ***
   **************************************/

  override fun onContextAvailable(context: Context) {
    // After the activity is recreated, a picker fragment found by tag in the new fragment manager
    // is dismissed and the old reference dropped. Pickers are then only shown through
    // showDatePicker, with a listener attached.
    datePicker = null
    ((context as? BaseActivity)?.supportFragmentManager
      ?.findFragmentByTag(DATE_PICKER_TAG) as? MaterialDatePicker<*>)?.dismiss()
    super.onContextAvailable(context)
  }

  /*************************************
   ***             Constants         ***
   **************************************/

  private companion object Keys {
    /**
     * Key under which the view model state is kept in the view-state bundle.
     */
    const val STATE_KEY = "profile_add_child_view_model"
    /**
     * Added to the current year, so the picker range starts 20 years before today.
     */
    const val MIN_DATE_YEARS_OFFSET = -20
    /**
     * Added to the current year, so the picker range ends one year after today.
     */
    const val MAX_DATE_YEARS_OFFSET = 1
    /**
     * The two request codes must differ, because onActivityResult routes on them.
     */
    const val REQUEST_BIRTH_CERTIFICATE = 333
    const val REQUEST_EXAMINATION_CERTIFICATE = 334
    /** Fragment tag of the date picker, used to find it again after the activity is recreated. */
    const val DATE_PICKER_TAG = "add_child_date_picker"
  }
}
