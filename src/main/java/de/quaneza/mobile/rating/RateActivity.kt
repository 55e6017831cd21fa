/*
 * Activity that shows a rating dialog as soon as it is created and closes once the dialog yields a
 * rating or is dismissed. It finishes after every rating, including zero. Any rating above zero is
 * also sent to analytics as a RatingResultEvent. Whenever the login state is anything other than
 * LOGGED_IN, the user is sent back to MainActivity instead.
 */
package de.quaneza.mobile.rating

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.RatingResultEvent
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.support.Navigator

class RateActivity : BaseActivity() {
    private lateinit var ratingDialog: Dialog

    override fun handleLoggedInState(loggedInState: AuthStore.LoginState) {
        // Any state other than LOGGED_IN starts MainActivity with CLEAR_TOP and finishes this
        // screen.
        if (loggedInState !== AuthStore.LoginState.LOGGED_IN) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appointment_activity)
        ratingDialog = RatingDialog(this, object : RatingListener {
            override fun onRatingSelected(rating: Int) {
                // Ratings above 3 lead to the store, lower non-zero ones to the rating form
                if (rating > 3) {
                    Navigator.openAppInStore(this@RateActivity)
                } else if (rating != 0) {
                    Navigator.openProposalRating(this@RateActivity, rating)
                }
                // Zero is neither routed nor logged. For example, 5 opens the store and is logged,
                // 2 opens the proposal rating and is logged, and 0 only finishes.
                if (rating > 0) {
                    AnalyticsTracker.getInstance(this@RateActivity)
                            .logEvent(RatingResultEvent(rating))
                }
                finish()
            }
        })
        // Dismissing the dialog without a rating also ends the activity.
        ratingDialog.setOnDismissListener { finish() }
        ratingDialog.show()
    }
}
