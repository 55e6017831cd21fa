/*
 * Plays a fake swipe on one RecyclerView row by dispatching synthetic touch events, so the drawers
 * behind the row come into view. showIfNeeded checks the controller's lifecycle and canShow, then
 * startHint finds the list, drawers and overlay by ids taken from the subclass's HintBuilder. It
 * sizes the drawers around the row's vertical centre and sends ACTION_DOWN. The animator set then
 * drives ACTION_MOVE events out, shakes them and brings them back, and finishes with ACTION_UP.
 * Listeners hide the drawers and overlay and run the caller's end action once. reset cancels a
 * running hint through the same listeners.
 */
package de.quaneza.mobile.hint

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Point
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.interactions.InteractionsRecorder

/**
 * Hint that simulates a swipe on an item of a [RecyclerView] to reveal
 * the views lying behind it.
 */
abstract class SwipeHintAnimator constructor(
  private val interactions: InteractionsRecorder
) : Hint {

    /**
     * Holds the set started by startHint so that reset can cancel it. It is cleared only in reset.
     */
    private var runningAnimator: Animator? = null

    /**
     * Splits the area at yCenter into a top part and a bottom part for the two drawers. The caller
     * passes the list itself as rowView, so with list top 0, bottom 1200 and yCenter 500, left
     * gets height 500, and right gets height 700 and is placed at y 500.
     */
    private fun resizeHalves(rowView: View, yCenter: Int, left: View?, right: View?) {
        if (left == null && right == null) return

        if (left != null) {
            left.layoutParams.height = yCenter - rowView.top
            left.layoutParams.width = rowView.width
        }

        if (right != null) {
            right.layoutParams.height = rowView.bottom - yCenter
            right.layoutParams.width = rowView.width
            right.y = yCenter.toFloat()
        }
    }

    /**
     * Chains three phases on the same touch point. The first moves the drawer from 0 to
     * drawerWidth in 300 ms. The second shakes it between drawerWidth and drawerWidth+20 for six
     * 450 ms runs. The third moves it back to 0 in 300 ms, which comes to 3300 ms in total.
     */
    private fun createHintAnimator(
        backdrop: RecyclerView,
        direction: Int,
        touchPos: Point,
        drawerWidth: Int,
        endAction: Runnable?
    ): Animator {
        val x = touchPos.x
        val y = touchPos.y

        val parent = AnimatorSet()
        val showDrawer = ValueAnimator.ofInt(0, drawerWidth)
            .setDuration(SHORT_DURATION)

        showDrawer.interpolator = AccelerateDecelerateInterpolator()
        showDrawer.addUpdateListener(
            createUpdateListener(direction, x, y, backdrop))

        val takeAHint = ValueAnimator.ofInt(
            drawerWidth, drawerWidth + SHAKE_DISTANCE).setDuration(LONG_DURATION)
        // Five repeats in REVERSE mode give six runs that end on a reverse run. The value
        // therefore returns to drawerWidth, and hideDrawer starts without a jump.
        takeAHint.repeatCount = SHAKE_REPEAT_COUNT
        takeAHint.repeatMode = ValueAnimator.REVERSE
        takeAHint.interpolator = AccelerateDecelerateInterpolator()
        takeAHint.addUpdateListener(
            createUpdateListener(direction, x, y, backdrop))

        val hideDrawer = ValueAnimator.ofInt(drawerWidth, 0)
            .setDuration(SHORT_DURATION)
        hideDrawer.interpolator = AccelerateDecelerateInterpolator()
        hideDrawer.addUpdateListener(
            createUpdateListener(direction, x, y, backdrop))

        // Android also calls onAnimationEnd after a cancel, so the synthetic gesture is closed
        // with ACTION_UP whether the hint finishes or is reset.
        parent.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    sendTouchEvent(backdrop, MotionEvent.ACTION_UP, x, y)
                }
            }
        )

        parent.playSequentially(showDrawer, takeAHint, hideDrawer)
        // This listener is added last, after the ACTION_UP listener, so the drawers are restored
        // and endAction runs only after the gesture has been closed.
        parent.addListener(CompletionListener(parent, endAction))

        return parent
    }

    private fun createUpdateListener(
        direction: Int,
        currentX: Int,
        currentY: Int,
        backdrop: RecyclerView
    ): ValueAnimator.AnimatorUpdateListener {
      return ValueAnimator.AnimatorUpdateListener { animation ->
          applyHintFrame(
            direction, currentX, this@SwipeHintAnimator, backdrop, currentY, animation
          )
      }
    }

    private fun applyHintFrame(
        direction: Int,
        currentX: Int,
        hintAnimator: SwipeHintAnimator,
        backdrop: RecyclerView,
        currentY: Int,
        animation: ValueAnimator
    ) {
        // Turns the animated offset into an x position. With x 540 and value 300, START gives 240
        // and END gives 840. Any other direction keeps x at 0.
        val value = animation.animatedValue as Int
        var relativeX = 0

        if (direction == ItemTouchHelper.START) {
            relativeX = currentX - value
        } else if (direction == ItemTouchHelper.END) {
            relativeX = currentX + value
        }

        hintAnimator.sendTouchEvent(
            backdrop, MotionEvent.ACTION_MOVE, relativeX, currentY)
    }

    private fun sendTouchEvent(backdrop: RecyclerView, action: Int, x: Int, y: Int) {
        // The down time and the event time are both set to now, and the meta state is 0, so each
        // event stands alone to the list's touch handling.
        val event = MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            action,
            x.toFloat(),
            y.toFloat(),
            0
        )

        backdrop.dispatchTouchEvent(event)
        // The event goes back to the MotionEvent pool after dispatch, and it must not be used
        // after this point.
        event.recycle()
    }

    private fun notifyHintShown() {
        // Records the abstract itemPosition property, the same key that canShow checks, so a hint
        // that has been shown once is not offered again.
        interactions.recordNext(itemPosition)
    }

    /**
     * Returns false without touching any views when there is no view, the adapter is null or
     * empty, or findViewHolderForAdapterPosition yields nothing for itemPosition.
     */
    private fun startHint(
        controller: Controller,
        config: HintBuilder,
        endAction: Runnable?
    ): Boolean {
        val view = controller.view ?: return false

        // The view ids for the list, the two drawers and the overlay are read from the HintBuilder
        // fields topOffset, leftOffset, bottomOffset and rightOffset, in that pairing.
        val backdrop = view.findViewById<RecyclerView>(
            config.topOffset)
        val leftDrawer = view.findViewById<View>(
            config.leftOffset)
        val rightDrawer = view.findViewById<View>(
            config.bottomOffset)
        val drawerOverlay = view.findViewById<View>(
            config.rightOffset)

        val itemPosition = config.gravity

        // Wraps the caller's action so that the drawers are hidden before that action runs.
        val localEndAction = Runnable {
            restoreViews(leftDrawer, rightDrawer, endAction)
        }

        val adapter = backdrop.adapter
        if (adapter == null || adapter.itemCount <= 0) {
            // give up to show hint if we have neither items in backdrop
            // nor item to show hint on
            return false
        }

        val swipeDirection = config.highlightRadius
        // The drawer travel distance is the pixel size of the dimension resource
        // config.iconResource, minus config.margin.
        val drawerSize = view.context.resources
            .getDimensionPixelSize(
                config.iconResource) -
                config.margin

        val rowView = backdrop.findViewHolderForAdapterPosition(itemPosition)?.itemView
            ?: return false

        val screenCoords = IntArray(2).apply { fill(0) }
        rowView.getLocationInWindow(screenCoords)

        val r = Rect()
        rowView.getGlobalVisibleRect(r)

        // x is half the row width. y is the row's middle in list coordinates, e.g. top 400 and
        // height 200 give 500.
        val rowTouchX = rowView.width / 2
        val rowTouchY = rowView.top + rowView.height / 2

        // This must happen before ACTION_DOWN and before the drawers are shown, so the drawers
        // appear already sized.
        resizeHalves(backdrop, rowTouchY, leftDrawer, rightDrawer)

        // Starts the synthetic gesture at the row centre. The ACTION_MOVE events from the animator
        // continue it.
        sendTouchEvent(
            backdrop, MotionEvent.ACTION_DOWN, rowTouchX, rowTouchY)

        val hintAnimator = createHintAnimator(
            backdrop,
            swipeDirection,
            Point(rowTouchX, rowTouchY),
            drawerSize,
            localEndAction
        )

        // The animator is stored before it starts, so reset can cancel it while it runs. The
        // overlay listener is added before start, so that it sees onAnimationStart.
        runningAnimator = hintAnimator
        hintAnimator.addListener(ViewVisibilityListener(drawerOverlay))
        runningAnimator?.start()

        if (leftDrawer != null) leftDrawer.show()
        if (rightDrawer != null) rightDrawer.show()

        return true
    }

    @androidx.annotation.CallSuper
    override fun reset() {
        // Cancelling fires the cancel and end listeners. These send ACTION_UP, hide the overlay
        // and drawers and run the end action.
        runningAnimator?.cancel()
        runningAnimator = null
    }

    /**
     * Runs only when isAttached() is true, isBeingDestroyed() and isDestroyed() are false, and canShow() allows it. The hint is
     * recorded only if it actually started.
     */
    override fun showIfNeeded(controller: Controller, endAction: Runnable?) {
        if (controller.isAttached() &&
            !controller.isBeingDestroyed() &&
            !controller.isDestroyed() &&
            canShow()) {
            val shownSuccessfully = startHint(
                controller, createConfig(controller), endAction)
            if (shownSuccessfully) {
                notifyHintShown()
                return
            }
        }
        // Reached when a check fails or startHint returns false, so the caller's action still runs
        // at once when no hint is played.
        endAction?.run()
    }

    protected open fun canShow(): Boolean {
        // Open so subclasses can add conditions. By default a hint shows only while no interaction
        // has been recorded for itemPosition.
        return !interactions.hasAny(itemPosition)
    }

    abstract val itemPosition: Int

    abstract fun createConfig(controller: Controller): HintBuilder

    /**
     * Shows the overlay on start and hides it on end or cancel. It removes itself first so that
     * the end call Android makes after a cancel does nothing.
     */
    private class ViewVisibilityListener constructor(
        private val view: View?
    ) : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator?) {
            animation?.removeListener(this)
            view?.hide()
        }

        override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
            animation?.removeListener(this)
            view?.hide()
        }

        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)
            view?.show()
        }
    }

    /**
     * Removes itself from the owner on first 'end' or 'cancel' signal.
     */
    private class CompletionListener constructor(
        private val set: AnimatorSet,
        private val runnable: Runnable?
    ) : AnimatorListenerAdapter() {
        /**
         * Android calls onAnimationEnd after onAnimationCancel. Removing the listener first means
         * runnable runs exactly once for either outcome.
         */
        override fun onAnimationCancel(animation: Animator?) {
            set.removeListener(this)
            runnable?.run()
        }

        override fun onAnimationEnd(animation: Animator?) {
            set.removeListener(this)
            runnable?.run()
        }
    }

    companion object {
        private const val SHORT_DURATION = 300L
        private const val LONG_DURATION = 450L

        private const val SHAKE_DISTANCE = 20
        private const val SHAKE_REPEAT_COUNT = 5

        /**
         * Hides whichever drawers were found and then runs the caller's action, in that order.
         */
        private fun restoreViews(
            leftDrawer: View?,
            rightDrawer: View?,
            endAction: Runnable?
        ) {
            if (leftDrawer != null) leftDrawer.hide()
            if (rightDrawer != null) rightDrawer.hide()

            endAction?.run()
        }
    }

}
