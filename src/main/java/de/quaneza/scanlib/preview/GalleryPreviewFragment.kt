/*
 * Shows one scanned page full screen, either as a zoomable bitmap or as a PDF, depending on the
 * kind of page its presenter delivers. The presenter is built lazily for imageId and handed to the
 * base class through createHelpers. Once the view is ready, its state stream is watched on the
 * main thread and each state goes to handleState. LOADING shows the spinner, SUCCESS fills the
 * matching view, and ERROR leaves the screen with a toast. Every subscription is added to the
 * shared disposables so it ends with the fragment.
 */
package de.quaneza.scanlib.preview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.config.Presenter
import app.preview.PagePreviewPresenter
import app.config.rx.Status
import de.quaneza.mobile.data.util.logging.addTo
import com.github.barteksc.pdfviewer.PDFView
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanPageRepository
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.imaging.BaseFragment
import de.quaneza.scanlib.imaging.BitmapUtils
import de.quaneza.scanlib.imaging.DisplayUtils
import de.quaneza.scanlib.util.widget.topbar.TopBar

class GalleryPreviewFragment(
    args: Bundle? = null,
    val imageId: String = ""
) : BaseFragment(args, R.layout.fragment_gallery_preview) {

    /**
     * The first read needs the view to exist, because the context comes from it; taking the
     * application context ties the repository to the application rather than to this screen's
     * activity.
     */
    private val viewModel: PagePreviewPresenter by lazy {
        val context = view!!.context.applicationContext
        PagePreviewPresenter(
            id = imageId,
            useCase = ScanPageRepository(context)
        )
    }

    /**
     * presenter comes from the base class and may be null, in which case no screen name is set.
     */
    override fun onAttach(view: View) {
        presenter?.apply {
            setScreenName(ScanSource.GALLERY_PREVIEW)
        }
    }

    override fun onViewReady(view: View) {
        requireView().findViewById<TopBar>(R.id.top_bar).apply {
            backButton.setOnClickListener {
                activity?.onBackPressed()
            }
        }
        // States are produced on the IO scheduler but handled on the main thread, because
        // handleState touches views.
        viewModel.getState()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(::handleState)
            .addTo(disposables)
    }

    /**
     * Reading viewModel here creates the presenter if no earlier access has done so.
     */
    override fun createHelpers(): List<Presenter> = listOf(viewModel)

    /**
     * Used by every failure path: the toast is shown before navigating back so the message
     * outlives the screen.
     */
    private fun showErrorAndExit() {
        Toast.makeText(
            activity!!,
            R.string.preview_error,
            Toast.LENGTH_SHORT
        ).show()
        activity?.onBackPressed()
    }

    private fun handleState(previewState: PagePreviewPresenter.PreviewState) {
        when (previewState.state) {
            Status.LOADING -> {
                requireView().findViewById<CircularProgressIndicator>(
                    R.id.progress_indicator
                ).visibility = View.VISIBLE
            }
            Status.SUCCESS -> {
                // With no page the handler returns quietly and the spinner stays visible.
                val payload = previewState.getPage() ?: return
                // Image pages are decoded off the main thread, all other pages are shown as PDF
                if (payload is ScanPageRepository.ImageUriPage) {
                    io.reactivex.Single.create<Bitmap?> {
                        // Throwing here turns a detached fragment into an error, which reaches the
                        // error callback below instead of a crash on the IO thread.
                        val act = activity ?: throw IllegalStateException("No activity")
                        val screenSize = DisplayUtils.getScreenSize(act)
                        val bitmap = BitmapUtils.decodeUri(
                            act,
                            payload.getUriProvider().uri,
                            screenSize.second,
                            screenSize.first
                        )
                        it.onSuccess(bitmap)
                    }
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ bitmap ->
                            hideProgress()
                            // The spinner is hidden and the photo view shown only after decoding
                            // succeeds, so an empty image is never visible.
                            requireView().findViewById<PhotoView>(R.id.photo_view).visibility =
                                View.VISIBLE
                            requireView().findViewById<PhotoView>(R.id.photo_view)
                                .setImageBitmap(bitmap)
                        }, {
                            showErrorAndExit()
                        })
                        .addTo(disposables)
                } else {
                    // The PDF view is shown at once, while the spinner stays until onLoad fires;
                    // any load error leaves the screen.
                    requireView().findViewById<PDFView>(R.id.pdf_view).apply {
                        visibility = View.VISIBLE
                        fromUri(
                            payload.getUriProvider().uri
                        )
                            .onLoad {
                                hideProgress()
                            }
                            .onError {
                                showErrorAndExit()
                            }
                            .load()
                    }
                }
            }
            // The spinner is hidden first so it is not left over while the activity goes back.
            Status.ERROR -> {
                hideProgress()
                showErrorAndExit()
            }
        }
    }

    private fun hideProgress() {
        requireView().findViewById<CircularProgressIndicator>(
            R.id.progress_indicator
        ).visibility = View.GONE
    }

    override fun onDestroyView(view: View) {
        // Dropping the bitmap reference here lets the decoded image be freed with the view. This
        // runs before super.onDestroyView.
        requireView().findViewById<PhotoView>(R.id.photo_view)
            .setImageBitmap(null)
        // recycle frees the PDF view's rendering resources before the base class tears the view
        // down.
        requireView().findViewById<PDFView>(R.id.pdf_view).apply {
            recycle()
        }
        super.onDestroyView(view)

    }
}
