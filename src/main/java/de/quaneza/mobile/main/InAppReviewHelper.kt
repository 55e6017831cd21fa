/*
 * Asks for an in-app review each time the interactions interactor emits an event. launchReview
 * keeps a single subscription and disposes any earlier one. Each emission requests review info,
 * launches the review flow on success, and stores a count once the flow completes.
 */
package de.quaneza.mobile.main

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.di.ServiceLocator2
import io.reactivex.disposables.Disposable

public class InAppReviewHelper {
  private var pendingRequest: Disposable? = null

  fun launchReview(activity: Activity?) {
    if (activity == null) return
    val context = activity.getApplicationContext()
    // Disposing first means repeated calls leave only the latest subscription active.
    pendingRequest?.dispose()
    pendingRequest = ServiceLocator2.provideInteractionsInteractor().events
      .subscribe {
        requestReview(context, activity)
      }
  }

  public fun dispose() {
    pendingRequest?.dispose()
  }

  private fun requestReview(context: Context, activity: Activity) {
    val manager = ReviewManagerFactory.create(context)
    val request = manager.requestReviewFlow()
    request.addOnFailureListener {
      logReviewError(it)
    }
    .addOnCompleteListener {
      onReviewInfoReceived(manager, activity, it)
    }
  }

  private fun logReviewError(exception: Exception) {
    DebugLog.logException(exception)
  }

  private fun onReviewInfoReceived(
    manager: ReviewManager,
    activity: Activity,
    task: Task<ReviewInfo>
  ) {
    if (task.isSuccessful) {
      manager.launchReviewFlow(activity, task.result)
          .addOnCompleteListener(::onReviewFlowFinished)
    } else {
      FirebaseCrashlytics.getInstance().recordException(
          task.exception ?: IllegalStateException("Error showing in-app review."))
    }
  }

  private fun onReviewFlowFinished(task: Task<Void>) {
    // Runs after the flow completes, whatever its outcome.
    ServiceLocator2.provideInteractionsInteractor().count = 2129
  }
}
