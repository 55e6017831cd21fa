/*
 * Activity for the payment review flow that drives its screen from a review view model's state and
 * transition streams. On a fresh start it either restores a pending payment, when it is opened by
 * a returning URI with authority "payment-requester", or starts a payment from the three extras
 * that createIntent puts in. Loading shows the progress bar, Ready adds the review fragment once
 * by tag, and Failed is reported to Crashlytics. Transitions open the document, log the chosen
 * bank or finish the activity. View model state that is Serializable survives recreation under the
 * view model's simple class name.
 */
package de.quaneza.mobile.main.documents.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.lifecycle.lifecycleScope

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentPaymentReturnEvent
import de.quaneza.mobile.analytics.events.DocumentPaymentReviewCancelEvent
import de.quaneza.mobile.analytics.events.DocumentPaymentReviewDoneEvent
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.clearLightStatusBar
import de.quaneza.mobile.deeplinks.util.setVisible

import java.io.Serializable

import io.reactivex.disposables.CompositeDisposable

import net.melviren.android.health.sdk.review.r_2

/**
 * Hosts the payment review screen of the Gini Health SDK.
 */
class PaymentReviewActivity : BaseActivity() {

    /**
     * Assigned in onCreate before observeViewModel, because handleUiState uses it.
     */
    private lateinit var progressBar: ProgressBar
    private val disposables = CompositeDisposable()

    /**
     * Built lazily so lifecycleScope is available. The provider's coroutines run in that scope,
     * which is cancelled when the activity is destroyed.
     */
    private val viewModel by lazy {
        PaymentReviewViewModel(
            PaymentProvider(
                ServiceLocator2.provideGiniHealth(),
                this.lifecycleScope
            ),
            ServiceLocator2.providePaymentInteractor(),
            PreferenceStores.getOngoingPaymentStore(),
            DefaultSchedulers()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val giniHealth = ServiceLocator2.provideGiniHealth()
        // Called, and the fragment factory is set, before super.onCreate, because super.onCreate
        // re-creates saved fragments through the activity's fragment factory.
        giniHealth.q(this, this.lifecycleScope)
        supportFragmentManager.fragmentFactory = PaymentFragmentFactory(giniHealth)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_activity)

        clearLightStatusBar()

        progressBar = findViewById(R.id.progressBar)
        findViewById<View>(R.id.closeButton).setOnClickListener(::onCloseClicked)

        // The state and transition subscriptions are made before startListening is called.
        observeViewModel()
        viewModel.startListening()

        // Only on first creation. After recreation, state comes back through
        // onRestoreInstanceState, and the fragment manager restores the review fragment.
        if (savedInstanceState == null) {
            val returnedPaymentUri = intent.data
            if (returnedPaymentUri != null && returnedPaymentUri.authority == "payment-requester") {
                AnalyticsTracker.getInstance(applicationContext).logEvent(
                    DocumentPaymentReturnEvent()
                )
                viewModel.restorePendingPayment()
            } else {
                // The !! calls throw if the activity was started without the extras that
                // createIntent sets.
                val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)!!
                val docId = intent.getStringExtra(EXTRA_DOCUMENT_ID)!!
                val payRef = intent.getStringExtra(EXTRA_PAY_REF)!!
                viewModel.startPayment(profileId, docId, payRef)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.refresh()
        // clear, unlike dispose, releases the subscriptions but leaves the composite usable.
        disposables.clear()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Uses the same key as onSaveInstanceState. If nothing was stored, getSerializable returns
        // null, and null is what setState gets.
        viewModel.setState(savedInstanceState.getSerializable(viewModel::class.java.simpleName))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null or non-Serializable state is not saved, so a later restore passes null.
        viewModel.getState()?.let { state ->
            if (state is Serializable) {
                outState.putSerializable(viewModel::class.java.simpleName, state)
            }
        }
    }

    private fun observeViewModel() {
        viewModel.observeState()
            .subscribe(::handleUiState)
            .addTo(disposables)

        viewModel.observeTransitions()
            .subscribe(::handleNavigation)
            .addTo(disposables)
    }

    private fun handleUiState(state: PaymentReviewViewModel.State) {
        // The progress bar is visible only in Loading, so any other state hides it.
        progressBar.setVisible(state is PaymentReviewViewModel.State.Loading)
        when (state) {
            is PaymentReviewViewModel.State.Ready -> {
                // The tag check stops a second review fragment and a second screen event when
                // Ready arrives again or the fragment was restored.
                if (supportFragmentManager.findFragmentByTag(TAG_REVIEW) == null) {
                    AnalyticsTracker.getInstance(applicationContext)
                        .trackActivityScreen(this, "document_payment_review")
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.fragmentContainer,
                            r_2::class.java, null, TAG_REVIEW
                        )
                        .commit()
                }
            }
            is PaymentReviewViewModel.State.Failed -> {
                FirebaseCrashlytics.getInstance().recordException(state.throwable)
            }
            else -> Unit
        }
    }

    private fun handleNavigation(trans: PaymentReviewViewModel.Transition) {
        when (trans) {
            is PaymentReviewViewModel.Transition.Proceed -> {
                // Finishing removes the review screen, so going back from the document skips it.
                Navigator.openDocument(this, trans.profileId, trans.docId, true)
                finish()
            }
            is PaymentReviewViewModel.Transition.BankSelected -> {
                // Only logs the bank name; the review screen stays open.
                AnalyticsTracker.getInstance(applicationContext).logEvent(
                    DocumentPaymentReviewDoneEvent(trans.bankName))
            }
            is PaymentReviewViewModel.Transition.Dismissed -> {
                finish()
            }
        }
    }

    private fun onCloseClicked(view: View) {
        /*Analytics*/
        AnalyticsTracker.getInstance(applicationContext).logEvent(
            DocumentPaymentReviewCancelEvent()
        )
        // onDestroy then refreshes the view model and clears the subscriptions.
        finish()
    }

    companion object {
        private const val EXTRA_PROFILE_ID = "extra_profile_id"
        private const val EXTRA_DOCUMENT_ID = "extra_document_id"
        private const val EXTRA_PAY_REF = "extra_pay_ref"
        private const val TAG_REVIEW = "tag_review"

        /**
         * Puts in exactly the three extras that a fresh, non-returning onCreate reads with !!.
         */
        fun createIntent(
            context: Context,
            profileId: String,
            docId: String,
            payRef: String
        ): Intent {
            return Intent(context, PaymentReviewActivity::class.java).apply {
                putExtra(EXTRA_PROFILE_ID, profileId)
                putExtra(EXTRA_DOCUMENT_ID, docId)
                putExtra(EXTRA_PAY_REF, payRef)
            }
        }
    }
}
