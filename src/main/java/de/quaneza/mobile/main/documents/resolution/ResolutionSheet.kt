/*
 * Shows a bottom sheet summarising a claim resolution, inflated lazily from a view stub. show
 * inflates the views once and then binds the amounts, the optional difference section and the
 * invoice button. After the invoice row is laid out, binding publishes that row's y position
 * through a BehaviorSubject, sets the peek height, starts the progress animation and expands the
 * sheet. Tapping the difference row toggles an animated hint whose first child holds the
 * annotation text. The shared shownIds set limits the interactor timestamp and the confetti to the
 * first showing of each resolution id, and release cancels the animators and the confetti
 * controller.
 */
package de.quaneza.mobile.main.documents.resolution

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Point
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Money
import de.quaneza.mobile.data.documents.claim.ResolutionSummary
import de.quaneza.mobile.interactions.InteractionsInteractor
import de.quaneza.mobile.support.ConfettiController
import de.quaneza.mobile.support.LetterSpacingSpan
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.makeInvisible
import de.quaneza.mobile.deeplinks.util.runWhenLaidOut
import de.quaneza.mobile.deeplinks.util.setHeight
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.AnimatedProgressBar

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class ResolutionSheet(private val viewStub: ViewStub, private val positiveInteractor: InteractionsInteractor) {

    /**
     * BehaviorSubject replays the latest invoice row position to late subscribers of
     * observeScrollPositions.
     */
    private val scrollPositions = BehaviorSubject.create<Int>()

    private var spotlight: ConfettiController? = null
    private lateinit var resolutionScrollView: ViewGroup
    private lateinit var containerView: ViewGroup
    private lateinit var headerDisbursementAmount: TextView
    private lateinit var headerAnnotationCount: TextView
    private lateinit var disbursementAmount: TextView
    private lateinit var refundTitle: TextView
    private lateinit var refundAmount: TextView
    private lateinit var openTitle: TextView
    private lateinit var openAmount: TextView
    private lateinit var invoiceAmount: TextView
    private lateinit var differenceContainer: ViewGroup
    private lateinit var differenceTitle: TextView
    private lateinit var differenceAnnotationCount: TextView
    private lateinit var differenceAmount: TextView
    /**
     * Internal rather than private because HintAnimatorListener resets its height and visibility
     * after a collapse.
     */
    internal lateinit var differenceHint: LinearLayout
    private lateinit var goToInvoice: View
    private lateinit var progressBar: AnimatedProgressBar
    /**
     * Non-null once binding has reached the layout callback; bindResolution treats that as already
     * bound.
     */
    private var enterAnimator: Animator? = null
    private var hintAnimator: Animator? = null

    private fun inflateViews() {
        // A stub loses its parent when inflated, so later calls skip inflation and keep the
        // existing views.
        if (viewStub.parent == null) {
            return
        }
        val resolutionRoot = viewStub.inflate()
        resolutionScrollView = resolutionRoot.findViewById(R.id.resolutionScrollView)
        containerView = resolutionRoot as ViewGroup
        headerDisbursementAmount = resolutionRoot.findViewById(R.id.resolutionHeader)
        headerAnnotationCount = resolutionRoot.findViewById(R.id.resolutionAnnotationCount)
        disbursementAmount = resolutionRoot.findViewById(R.id.resolutionDisbursementAdditionalAmount)
        refundTitle = resolutionRoot.findViewById(R.id.resolutionRefund)
        refundAmount = resolutionRoot.findViewById(R.id.resolutionRefundAmount)
        openTitle = resolutionRoot.findViewById(R.id.resolutionOpenPost)
        openAmount = resolutionRoot.findViewById(R.id.resolutionOpenPostAmount)
        invoiceAmount = resolutionRoot.findViewById(R.id.resolutionInvoiceAmount)
        differenceContainer = resolutionRoot.findViewById(R.id.resolutionDifferenceContainer)
        differenceAmount = resolutionRoot.findViewById(R.id.resolutionDifferenceAmount)
        differenceHint = resolutionRoot.findViewById(R.id.resolutionDifferenceHint)
        differenceAnnotationCount = resolutionRoot.findViewById(R.id.resolutionDifferenceAnnotationCount)
        differenceTitle = resolutionRoot.findViewById(R.id.resolutionDifference)
        // Each tap requests the opposite of the hint's current visibility.
        differenceContainer.setOnClickListener { setDifferenceExpanded(differenceHint.visibility != View.VISIBLE) }
        goToInvoice = resolutionRoot.findViewById(R.id.resolutionGoToInvoice)
        progressBar = resolutionRoot.findViewById(R.id.resolutionProgress)
        BottomSheetBehavior.from(resolutionScrollView).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED ->
                        headerAnnotationCount.alpha = 0F
                    BottomSheetBehavior.STATE_COLLAPSED ->
                        headerAnnotationCount.alpha = 1F
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the header count
                // fades out as the sheet opens; an offset of 0.25 gives alpha 0.75.
                headerAnnotationCount.alpha = 1 - slideOffset
            }
        })
    }

    private fun setDifferenceExpanded(expanded: Boolean) {
        // Taps during a running animation are ignored, so the state cannot flip mid-animation.
        if (hintAnimator?.isRunning == true) {
            return
        }
        differenceAnnotationCount.isSelected = expanded
        // Listeners are stripped before ending the previous animator so its show or hide callbacks
        // do not fire again here.
        hintAnimator?.removeAllListeners()
        hintAnimator?.end()
        when {
            expanded -> {
                val firstChild = differenceHint.getChildAt(0)
                differenceHint.show()
                firstChild.show()
                // Content width inside the padding, for example 400 minus 16 and 16 gives 368, so
                // the text wraps as it will when shown.
                val width = differenceContainer.width - differenceContainer.paddingStart - differenceContainer.paddingEnd
                // Exact width with unspecified height yields the child's natural wrapped height,
                // which becomes the target of the expand animation.
                firstChild.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val height = firstChild.measuredHeight
                // Starts at zero height and hidden so nothing flashes at full size before the
                // animator starts; the start listener makes both visible again.
                firstChild.setHeight(0)
                differenceHint.hide()
                firstChild.hide()
                ValueAnimator.ofInt(0, height).apply {
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { firstChild.setHeight(it.animatedValue as Int) }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator?) {
                            differenceHint.show()
                            firstChild.show()
                        }
                    })
                    hintAnimator = this
                }
            }
            else -> {
                // Collapses the whole hint from its current height; HintAnimatorListener hides it
                // and zeroes the height at the end.
                ValueAnimator.ofInt(differenceHint.height, 0).apply {
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { differenceHint.setHeight(it.animatedValue as Int) }
                    addListener(HintAnimatorListener(this, this@ResolutionSheet))
                    hintAnimator = this
                }
            }
        }
        hintAnimator?.start()
    }

    /**
     * Fills every amount row and decides which rows to hide, then defers the peek height, progress
     * animation and expansion until the invoice row has a position.
     */
    private fun bindResolution(resolution: ResolutionSummary,
                               onInvoiceClicked: () -> Unit,
                               onAskQuestionClicked: () -> Unit) {

        if (enterAnimator != null) {

            // resolution already bound
            return
        }

        headerDisbursementAmount.text = resolution.disbursementAmount.toString()
        disbursementAmount.text = resolution.disbursementAmount.toString()

        if (resolution.refundAmount != resolution.disbursementAmount) {

            // show the refund separately when it differs from the disbursement
            refundAmount.text = resolution.refundAmount.toString()
        } else {

            // hide refund when it equals the disbursement
            refundTitle.hide()
            refundAmount.hide()
        }

        if (resolution.settlementAmount.value == 0) {

            // hide settlement if the settlement is zero
            openTitle.hide()
            openAmount.hide()
        } else {

            // display settlement otherwise
            openAmount.text = "- ${resolution.settlementAmount}"
        }

        // only display difference in case there is an unrefunded amount or annotations
        if (resolution.unrefundedAmount.value == 0 && resolution.getAnnotationGroups().isEmpty()) {
            differenceContainer.makeInvisible()
        } else {
            bindDifference(resolution, onAskQuestionClicked)
        }

        val behavior = BottomSheetBehavior.from(resolutionScrollView)
        invoiceAmount.text = resolution.invoiceAmount.toString()
        invoiceAmount.runWhenLaidOut {

            // publish the invoice amount position once laid out
            scrollPositions.onNext(invoiceAmount.y.toInt())

            // Peek height equals the invoice row's y, so the collapsed sheet shows the content
            // above that row.
            behavior.setPeekHeight(invoiceAmount.y.toInt())
            // enterAnimator must be assigned before animateOnFirstShow, which attaches the
            // confetti listener to it; the assignment also marks the resolution as bound.
            enterAnimator = progressBar.animateProgress(resolution.disbursementAmount.value, resolution.invoiceAmount.value)
            animateOnFirstShow(resolution)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
        goToInvoice.setOnClickListener {
            onInvoiceClicked()
        }
    }

    private fun bindDifference(resolution: ResolutionSummary, onAskQuestionClicked: () -> Unit) {
        val groups = resolution.getAnnotationGroups()
        differenceAmount.text = resolution.unrefundedAmount.toString()
        // Each group pairs a reason with its comments; the count is the total number of comments,
        // e.g. groups with 2 and 1 comments give 3.
        val annotationCount = groups.sumBy { it.second.size }
        val annotationCountText = differenceAnnotationCount.resources.getQuantityString(
                R.plurals.Document_Claim_Resolution_Difference_Annotation, annotationCount, annotationCount)
        headerAnnotationCount.text = annotationCountText
        differenceAnnotationCount.text = annotationCountText
        // The count label is shown only when at least one comment exists, although the header
        // still receives the plural text for zero.
        differenceAnnotationCount.setVisible(annotationCount > 0)
        val notesText = groups.buildDifferenceText()

        // inflate the item
        val differenceView = LayoutInflater.from(containerView.context)
                .inflate(R.layout.resolution_difference_item, differenceHint, false)
        val textView = differenceView.findViewById<TextView>(R.id.resolutionDifferenceText)
        textView.text = notesText
        differenceView.makeInvisible()
        // Clearing first leaves exactly two children: the text item at index 0, which
        // setDifferenceExpanded measures, and the question link.
        differenceHint.removeAllViewsInLayout()
        differenceHint.addView(differenceView)

        // inflate the question link
        val askView = LayoutInflater.from(containerView.context)
                .inflate(R.layout.resolution_difference_question, differenceHint, false)
        askView.setOnClickListener { onAskQuestionClicked() }
        differenceHint.addView(askView)
    }

    /**
     * Writes each reason in bold with letter spacing, then each of its comments wrapped in
     * newlines, then a blank line. If any group was added, a bold details heading follows, and the
     * page text always closes the result. One group A with comment x yields A, newline, x,
     * newline, newline, then the heading and the page text; an empty list yields only the page
     * text.
     */
    private fun List<Pair<String, List<String>>>.buildDifferenceText(): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        for ((reason, comments) in this) {
            val bold = StyleSpan(Typeface.BOLD)
            val start = builder.length
            val spacing = LetterSpacingSpan(SPAN_RADIUS)
            val offset = builder.length
            builder.append(reason)
            // INCLUSIVE_EXCLUSIVE spans do not grow with text appended after their end, so the
            // comments that follow stay unstyled.
            builder.setSpan(spacing, offset, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.setSpan(bold, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            comments.forEach {
                builder
                        .append('\n')
                        .append(it)
                        .append('\n')
            }
            builder.append('\n')
        }
        if (builder.isNotEmpty()) {
            val bold = StyleSpan(Typeface.BOLD)
            val offset = builder.length
            builder.append(containerView.resources.getString(R.string.Document_Claim_Resolution_Difference_Details))
            builder.setSpan(bold, offset, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append('\n')
        }
        builder.append(containerView.resources.getString(R.string.Document_Claim_Resolution_Difference_Page))
        return builder
    }

    private fun animateOnFirstShow(resolution: ResolutionSummary) {
        // shownIds lives in the companion object, so the set is shared by all sheets and held only
        // in memory for the process.
        val seenIds = shownIds
        val seenResolution = seenIds.contains(resolution.id)
        seenIds.add(resolution.id)
        val attained = resolution.disbursementAmount.value.toFloat()
        val remaining = resolution.invoiceAmount.value.toFloat()
        // Ratio of disbursed to invoiced amount; 90 of 100 gives 0.9, which meets the threshold
        // and records the time.
        if (!seenResolution && attained / remaining >= PROGRESS_THRESHOLD) {

            // record the time on first show of a mostly disbursed resolution
            positiveInteractor.time = System.currentTimeMillis()
        }
        if (!seenResolution && attained == remaining) {

            // on first run and complete
            enterAnimator?.addListener(object : AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // Removes itself so a later end of the same animator does not fire the
                    // confetti again.
                    animation?.removeListener(this)
                    val containerXY = intArrayOf(0, 0)
                    containerView.getLocationInWindow(containerXY)
                    val locationX = intArrayOf(0, 0)
                    progressBar.getLocationInWindow(locationX)
                    // The confetti origin sits 10 percent of the bar's width left of its right
                    // edge; a bar at x 20 with width 300 gives 20 + 300 − 30 = 290.
                    val end = locationX[0] + progressBar.width -
                            (progressBar.width * PROGRESS_OFFSET).toInt()
                    // The top is made relative to containerView, while the end stays in window
                    // coordinates.
                    val top = locationX[1] - containerXY[1]
                    val point = Point(end, top)
                    val explosion = ConfettiExplosion(point)
                    spotlight = ConfettiController(explosion, containerView, null)
                    spotlight?.show()
                }
            })
        }
    }

    /**
     * Inflation must come before binding because binding uses the views assigned during inflation.
     */
    fun show(resolutionData: ResolutionSummary,
             onInvoiceClicked: () -> Unit,
             onAskQuestionClicked: () -> Unit) {
        inflateViews()
        bindResolution(resolutionData, onInvoiceClicked, onAskQuestionClicked)
    }

    fun hide() {
        // A stub that is still attached means the views were never inflated and the lateinit
        // fields are unset, so there is nothing to collapse.
        if (viewStub.parent != null) {
            return
        }
        val sheetBehavior = BottomSheetBehavior.from(resolutionScrollView)
        // Leaves a sheet that is already collapsed or settling alone.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED &&
                sheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    fun observeScrollPositions(): Observable<Int> = scrollPositions

    fun release() {
        // Nulling enterAnimator lets a later bindResolution bind again; cancelling hintAnimator
        // runs HintAnimatorListener's cleanup if a collapse is in progress.
        enterAnimator?.cancel()
        enterAnimator = null
        hintAnimator?.cancel()
        spotlight?.release()
    }

    companion object {

        /**
         * Minimum ratio of disbursed to invoiced amount for recording the interactor time.
         */
        private const val PROGRESS_THRESHOLD = 0.9F
        private const val PROGRESS_OFFSET = 0.1F
        private const val SPAN_RADIUS = 0.033F

        private val shownIds = mutableSetOf<String>()
    }
}
