package de.quaneza.mobile.app

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.play.core.review.ReviewManagerFactory
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.DeeplinkActivity
import de.quaneza.mobile.rating.RateActivity
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * "Rate the app" in the profile settings opens the rating prompt (RateActivity); five stars lead to
 * the store, two stars to the feedback form, which refuses an empty text and sends the stars and the text. The
 * in-app review that a positive interaction asks for fails here (no Play Store): it is not recorded as shown.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class RatingTest {
    @get:Rule
    val app = App()

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Taps "Rate the app" in the settings list and gives the stars on the prompt as a finger does. */
    private fun rate(stars: Int): RateActivity {
        val list = app.windows().flatMap { all(it) }.filterIsInstance<RecyclerView>().first { it.isShown }
        for (i in 0 until list.adapter!!.itemCount) { if (app.shows("Rate the app")) break; list.scrollToPosition(i); app.settle() }
        app.tap(app.activity.getString(R.string.Profile_RateApp))
        val rate = app.follow(RateActivity::class.java).get()
        val bar = app.find<RatingBar>(R.id.rateRating)
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (stars - 0.5f) / bar.numStars
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        app.settle()
        return rate
    }

    @Test
    fun ratingPromptLeadsToStoreOrSendsStarsAndText() {
        // As on a device without Play Store, Play's review service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PLAY_REVIEW_SERVICE)
        app.signIn()
        app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(4).view.performClick()
        app.awaitText("Personal information").tap(R.id.toolbarSettings).awaitText(app.activity.getString(R.string.Profile_Passcode))

        val toStore = rate(5)
        app.tap(app.activity.getString(R.string.Rating_Success))
        assertEquals(Uri.parse("market://details?id=de.quaneza.mobile"), shadowOf(toStore).nextStartedActivity.data)
        assertTrue(toStore.isFinishing)

        val toForm = rate(2)
        app.tap(app.activity.getString(R.string.Rating_Threshold))
        assertTrue(toForm.isFinishing)
        app.follow(DeeplinkActivity::class.java, toForm)
        assertFalse(app.find<View>(R.id.fabSubmitButton).isEnabled)
        app.type(R.id.commentEditText, "   ")
        assertFalse(app.find<View>(R.id.fabSubmitButton).isEnabled)
        app.type(R.id.commentEditText, "The PIN screen could be quicker.").tap(R.id.fabSubmitButton)
            .awaitText(app.activity.getString(R.string.Profile_Feedback_Success))

        val sent = app.server.store.feedbackReceived().single()
        assertEquals(listOf("proposal", "2", "The PIN screen could be quicker.", "p-anna"),
            listOf("comment_type", "star_value", "comment", "profile_id").map { sent.get(it).asString })

        // A positive interaction asks Play for the in-app review (InAppReviewHelper); Play isn't there, so the request
        // fails and the review is not recorded as shown.
        val reviews = ServiceLocator2.provideInteractionsInteractor()
        reviews.emit()
        val request = ReviewManagerFactory.create(app.activity).requestReviewFlow()
        app.settle({ request.isComplete }).settle()
        assertFalse(request.isSuccessful)
        assertEquals(0, reviews.count)
    }

    private companion object {
        const val PLAY_REVIEW_SERVICE = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
    }
}
