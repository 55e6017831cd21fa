/*
 * Shows a bottom sheet whose yes and no buttons log the choice to analytics and then ask a
 * MarkDocumentPresenter to mark one document as paid or not paid. The sheet subscribes to the
 * presenter's state stream in init, and again in onStart if onStop has dropped the subscription.
 * Each emitted state shows or hides the progress container, closes the sheet once the document is
 * marked, or shows an error toast when marking fails.
 */
package de.quaneza.mobile.main.documents.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentPaymentFinishedEvent
import de.quaneza.mobile.data.documents.MarkAsPaidUseCase
import de.quaneza.mobile.data.documents.payment.MarkDocumentPresenter
import de.quaneza.mobile.deeplinks.util.runWhenLaidOut
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.widget.AnimatedVector
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

/** Bottom sheet to mark a document as paid / not paid */
class PaymentCompleteSheet(context: Context, docId: String, profileId: String) : TrackedBottomSheetDialog(context) {
    /**
     * Bound to one document and profile for the life of the sheet; both buttons send their choice
     * through this same presenter.
     */
    private val paymentInteractor = MarkDocumentPresenter(
        docId, profileId, MarkAsPaidUseCase(ServiceLocator2.provideDocumentsInteractor())
    )

    /**
     * Non-null only while the state stream is being observed; onStop sets it back to null so
     * onStart knows to subscribe again.
     */
    private var subscription: Disposable? = null

    init {
        val inflater = LayoutInflater.from(context)
        val content = inflater.inflate(R.layout.payment_complete_bottomsheet, null, false)
        val contentGroup: ViewGroup = content as ViewGroup
        setContentView(content)

        val btNo = findViewById<Button>(R.id.btNo)!!
        btNo.setOnClickListener { view -> onNoClicked(view) }

        val btYes = findViewById<Button>(R.id.btYes)!!
        btYes.setOnClickListener { view -> onYesClicked(view) }

        val icon = findViewById<AnimatedVector>(R.id.sheetIcon)!!
        // Waits until the content is laid out before loading the vector, then waits
        // ANIMATION_DELAY_MS (350 ms) before playing it once.
        contentGroup.runWhenLaidOut {
            icon.setImageResource(R.drawable.avd_payment_paid_mark)
            icon.postDelayed({ runIconAnimation(icon) }, ANIMATION_DELAY_MS)
        }

        val progressContainer = findViewById<View>(R.id.progressContainer)!!
        // onStart subscribes only when this is still null, so opening the sheet does not create a
        // second subscription.
        subscription = paymentInteractor.observeState().subscribe { state -> renderState(progressContainer, context, state) }
    }

    override fun onStart() {
        super.onStart()
        if (subscription == null) {
            val progressContainer = findViewById<View>(R.id.progressContainer)!!
            subscription = paymentInteractor.observeState().subscribe { state -> renderState(progressContainer, context, state) }
        }
    }

    override fun onStop() {
        subscription?.dispose()
        subscription = null
        super.onStop()
    }

    private fun onNoClicked(view: View) {
        AnalyticsTracker.getInstance(view.context).logEvent(DocumentPaymentFinishedEvent(false))
        paymentInteractor.markDocument(false)
    }

    private fun onYesClicked(view: View) {
        AnalyticsTracker.getInstance(view.context).logEvent(DocumentPaymentFinishedEvent(true))
        paymentInteractor.markDocument(true)
    }

    private fun renderState(progressBar: View, context: Context, state: MarkDocumentPresenter.MarkDocumentState) {
        // The progress container is visible only while the state is MarkingState; any other state
        // hides it.
        progressBar.setVisible(state is MarkDocumentPresenter.MarkDocumentState.MarkingState)
        // A marked state closes the sheet, while a failed state leaves it open and shows a short
        // generic error toast.
        if (state is MarkDocumentPresenter.MarkDocumentState.MarkedState) {
            dismiss()
        } else if (state is MarkDocumentPresenter.MarkDocumentState.FailedState) {
            Toast.makeText(context, R.string.App_Error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun runIconAnimation(icon: AnimatedVector) {
        icon.playOnce()
    }

    private companion object {
        // Delay before the paid mark animation starts
        const val ANIMATION_DELAY_MS = 350L
    }
}
