/*
 * Hosts a chat-picking flow for a document in a child router, driven by transitions from
 * PickerChatViewModel. The profile and document ids travel in the controller's argument bundle. On
 * view creation it binds to the transitions and starts chat picking if the child router is empty.
 * PICK_CHAT installs the chat picker as root, APPEND_MESSAGE pushes the message screen once, and
 * DONE hands the message and chat id back to PickerActivity. Child screens call back through
 * sendMessage, closeScreen and pickDocument.
 */
package de.quaneza.mobile.picker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.conversation.PickerChatViewModel
import de.quaneza.mobile.conversation.PickerChatViewModel.PickerStep
import de.quaneza.mobile.conversation.PickerChatViewModel.TransitionResult
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.ui.toolbar.OttoToolbar

/**
 * Lets the user pick a chat for a document and append a message to it.
 */
class DocumentPickerController(args: Bundle? = null) :
	ViewModelController(args, R.layout.picker_document_controller),
	PickerDocumentMessageController.DocumentMessageOwner {

	//region viewmodel

	constructor(profileId: String?, documentId: String?)
		: this(
		BundleBuilder()
			.putString(EXTRA_PROFILE_ID, profileId)
			.putString(EXTRA_DOCUMENT_ID, documentId)
			.bundle
	)

	/**
	 * Created once per controller instance, outlasting its views, and handed out by
	 * createViewModels.
	 */
	private val viewModel = PickerChatViewModel()

	public override fun createViewModels(): List<LegacyView> {
		return listOf(viewModel)
	}

	private fun bindViewModel() {
		val disposable = viewModel.getTransitions()
			.subscribe(this::handleTransition)
		// bindViewModel runs on every onViewCreated, so each new view subscribes again and the
		// subscription is collected with the view's disposables.
		disposable.addTo(destroyViewDisposables)
	}

	private fun handleTransition(result: TransitionResult) {
		when (result.state) {
			PickerStep.PICK_CHAT -> {
				// After the view is recreated the child router may already hold a root, and
				// setting it again would replace the existing stack.
				if (childRouter.hasRootController()) {
					// Root controller already set.
					return
				}
				childRouter.setRoot(RouterTransaction.with(ChatPickerController()))
			}
			PickerStep.APPEND_MESSAGE -> {
				val profileId = getArgs().getString(EXTRA_PROFILE_ID)
				// The document id is asserted non-null, while the profile id may be null and is
				// passed on as is.
				val documentId = getArgs().getString(EXTRA_DOCUMENT_ID)!!
				val controller = PickerDocumentMessageController(profileId, documentId, "")
				val tag = PickerDocumentMessageController::class.java.name
				// The tag lookup keeps a repeated APPEND_MESSAGE from pushing a second message
				// screen.
				if (childRouter.getControllerWithTag(tag) == null) {
					childRouter.pushController(
						RouterTransaction.with(controller)
							.tag(tag)
							.pushChangeHandler(SlideTransition())
							.popChangeHandler(SlideTransition())
					)
				}
			}
			// When there is no activity the safe call skips the hand-off; attachMessage is
			// asserted non-null here.
			PickerStep.DONE -> {
				(getActivity() as PickerActivity?)
					?.finishWithMessage(result.attachMessage!!, result.chatId)
			}
			else -> {
			}
		}
	}

	//endregion

	//region ui

	private lateinit var toolbar: OttoToolbar
	private lateinit var errorMessageView: MessageView
	private lateinit var childRouter: Router

	private val screenName: String? get() = null

	public override fun onViewCreated(view: View, context: Context) {
		super.onViewCreated(view, context)
		val container = view.findViewById<ViewGroup>(R.id.pickerContainer)
		toolbar = view.findViewById(R.id.toolbar)
		errorMessageView = view.findViewById(R.id.pickerErrorMessage)

		toolbar.setOnBackButtonClickListener(View.OnClickListener(this::onToolbarBackClicked))
		childRouter = getChildRouter(container)
		bindViewModel()
		// Only an empty child router starts the flow, so a restored stack keeps its current
		// screen.
		if (!childRouter.hasRootController()) {
			viewModel.startPickingChat()
		}
	}

	fun setTitleRes(@StringRes title: Int) {
		val context = controllerContext ?: return
		setTitle(context.getString(title))
	}

	override fun setTitle(title: String?) {
		toolbar.setDetailTitle(title)
		toolbar.setBackButtonVisible(true)
	}

	override fun showErrorMessage(listener: View.OnClickListener?) {
		errorMessageView.showMessageResWithListener(R.string.App_Error, listener)
	}

	override fun showContent() {
		errorMessageView.collapse()
	}

	override val trackingName: String? get() {
		return screenName
	}

	private fun onToolbarBackClicked(view: View) {
		getActivity()?.onBackPressed()
	}

	/**
	 * Cancels the whole activity without a result intent, not just the current child screen.
	 */
	override fun closeScreen() {
		val activity = getActivity()
		if (activity != null) {
			activity.setResult(Activity.RESULT_CANCELED)
			activity.finish()
		}
	}

	override fun sendMessage(attachMessage: String?) {
		viewModel.finishWithChat(attachMessage)
	}

	//endregion

	fun pickDocument(docId: String?) {
		// The document id goes straight to appendMessage, with null passed through.
		viewModel.appendMessage(docId)
	}

	private companion object {
		const val EXTRA_PROFILE_ID = "extra_profile_id"

		const val EXTRA_DOCUMENT_ID = "extra_document_id"
	}
}
