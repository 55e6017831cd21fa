/*
 * Entry activity for two picking flows, chosen by the intent action. textIntent launches
 * DocumentPickerController2 with a text, and documentIntent launches DocumentPickerController with
 * a document id and an optional profile id. On first creation the matching controller becomes root
 * of a Conductor router and an app-open event is logged. Flows end through finishWithDocument or
 * finishWithMessage, which set RESULT_OK with an intent of result extras and finish the activity.
 */
package de.quaneza.mobile.picker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DeeplinkEventFactory
import de.quaneza.mobile.deeplink.DeepLinks
import de.quaneza.mobile.widget.ViewModelController

class PickerActivity : BaseActivity() {

	private lateinit var router: Router

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.picker_activity)
		val rootContainer = findViewById<ViewGroup>(R.id.rootContainer)

		router = Conductor.attachRouter(this, rootContainer, savedInstanceState)
		// Runs only on a fresh start: with saved state the router already holds the restored
		// controller, so no new root is set and no analytics event is logged again.
		if (!router.hasRootController()) {
			val controller: ViewModelController
			val action = intent.action
			if (action == ACTION_INTERNAL_PICK) {
				// Extras are asserted present, and a missing text defaults to an empty string.
				controller = DocumentPickerController2(intent.extras!!.getString(EXTRA_ATTACH_OPTION_2, ""))
			} else if (action == ACTION_INTERNAL_PICK_2) {
				// Argument order is profile id, then document id, matching how documentIntent
				// stores them under EXTRA_ATTACH_OPTION_3 and EXTRA_ATTACH_OPTION_2.
				controller = DocumentPickerController(
					intent.extras!!.getString(EXTRA_ATTACH_OPTION_3, null),
					intent.extras!!.getString(EXTRA_ATTACH_OPTION_2, "")
				)
			} else {
				// Any other action, including none, makes activity creation fail.
				throw IllegalArgumentException("Invalid action '$action'")
			}
			router.setRoot(RouterTransaction.with(controller).pushChangeHandler(VerticalChangeHandler()))

			val tracker = AnalyticsTracker.getInstance(applicationContext)
			tracker.logEvent(DeeplinkEventFactory.createValidAppOpenEvent(intent))
		}
	}

	override fun onBackPressed() {
		// The router gets the first chance to handle back by popping child controllers, and only
		// when it has nothing to handle does the activity's default handling run.
		if (!router.handleBack()) {
			super.onBackPressed()
		}
	}

	fun finishWithDocument(profileId: String, docId: String, message: String, title: String, trackingLabel: String?) {
		val result = Intent(ACTION_INTERNAL_PICK)
		// The picked document is returned as a deep-link URI built from the profile and document
		// ids, not as separate extras.
		result.data = Uri.parse(DeepLinks.documentUrl(this, profileId, docId))
		result.putExtra(EXTRA_RESULT_MESSAGE, message)
		result.putExtra(EXTRA_RESULT_TITLE, title)
		result.putExtra(EXTRA_RESULT_TRACKING_LABEL, trackingLabel)
		setResult(RESULT_OK, result)
		finish()
	}

	fun finishWithMessage(message: String, chatId: String?) {
		// The launch action string is reused to mark which flow produced this result.
		val result = Intent(ACTION_INTERNAL_PICK_2)
		result.putExtra(EXTRA_RESULT_MESSAGE, message)
		result.putExtra(EXTRA_RESULT_CHAT_ID, chatId)
		setResult(RESULT_OK, result)
		finish()
	}

	companion object {
		const val EXTRA_RESULT_MESSAGE = "extra_result_message"
		const val EXTRA_RESULT_TITLE = "extra_result_title"
		const val EXTRA_RESULT_TRACKING_LABEL = "extra_result_tracking_label"
		const val EXTRA_RESULT_CHAT_ID = "extra_result_chat_id"

		private const val ACTION_INTERNAL_PICK = "action_internal_pick"
		private const val EXTRA_ATTACH_OPTION = "extra_attach_option"
		private const val EXTRA_ATTACH_OPTION_2 = "extra_attach_option_2"
		private const val ATTACH_MODE_PICK = 1

		private const val ACTION_INTERNAL_PICK_2 = "action_internal_pick_2"
		private const val EXTRA_ATTACH_OPTION_3 = "extra_attach_option_3"
		private const val ATTACH_MODE_PICK_DOCUMENT = 2

		fun textIntent(context: Context, text: String): Intent {
			return Intent(context, PickerActivity::class.java)
				.setAction(ACTION_INTERNAL_PICK)
				.putExtra(EXTRA_ATTACH_OPTION, ATTACH_MODE_PICK)
				.putExtra(EXTRA_ATTACH_OPTION_2, text)
		}

		fun documentIntent(context: Context, documentId: String, profileId: String?): Intent {
			return Intent(context, PickerActivity::class.java)
				.setAction(ACTION_INTERNAL_PICK_2)
				.putExtra(EXTRA_ATTACH_OPTION, ATTACH_MODE_PICK_DOCUMENT)
				.putExtra(EXTRA_ATTACH_OPTION_2, documentId)
				.putExtra(EXTRA_ATTACH_OPTION_3, profileId)
		}
	}
}
