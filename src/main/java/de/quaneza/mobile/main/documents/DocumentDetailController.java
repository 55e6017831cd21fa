/*
 * Shows one stored document as a PDF inside a Conductor controller and lets the user export,
 * attach, mark as paid, print and pay it. Several RxJava-driven view models do the work, and the
 * controller only reacts to their streams. The constructor builds the document, paid-state and
 * export models, and onCreateView lazily builds the payment presenter and subscribes to document
 * and paid-state streams. onViewCreated adds the export and payment streams. The document SUCCESS
 * state loads the PDF bytes and builds the toolbar popup menu once per view. All subscriptions
 * share one CompositeDisposable, which is cleared together with the per-view flags in
 * onDestroyView.
 */
package de.quaneza.mobile.main.documents;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.bluelinelabs.conductor.RouterTransaction;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.quaneza.mobile.BaseActivity;
import de.quaneza.mobile.R;
import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.analytics.events.DocumentExportEvent;
import de.quaneza.mobile.analytics.events.DocumentLabrAskQuestionEvent;
import de.quaneza.mobile.analytics.events.DocumentLabrInvoiceEvent;
import de.quaneza.mobile.analytics.events.DocumentMarkEvent;
import de.quaneza.mobile.analytics.events.DocumentPaymentStartEvent;
import de.quaneza.mobile.analytics.events.DocumentPrintEvent;
import de.quaneza.mobile.core.DefaultSchedulers;
import de.quaneza.mobile.pin2.FeatureFlags;
import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.chat.ChatSupportStateProvider;
import de.quaneza.mobile.data.documents.CustomerPaidInvoiceFilter;
import de.quaneza.mobile.data.documents.Document;
import de.quaneza.mobile.data.documents.DocumentActionsLoader;
import de.quaneza.mobile.data.documents.DocumentExportPresenter;
import de.quaneza.mobile.data.documents.DocumentViewModel;
import de.quaneza.mobile.data.documents.DocumentsAuthGate;
import de.quaneza.mobile.data.documents.DocumentsInteractor;
import de.quaneza.mobile.data.documents.FileTransferProgress;
import de.quaneza.mobile.data.documents.FreemiumAvailabilityProvider;
import de.quaneza.mobile.data.documents.MarkAsPaidUseCase;
import de.quaneza.mobile.data.documents.MarkAsPaidViewModel;
import de.quaneza.mobile.data.documents.PaidChangeObserver;
import de.quaneza.mobile.data.documents.claim.ResolutionSummary;
import de.quaneza.mobile.data.documents.payment.PayableChecker;
import de.quaneza.mobile.data.documents.payment.PaymentPresenter;
import de.quaneza.mobile.data.documents.payment.PaymentVerifierUseCase;
import de.quaneza.mobile.data.documents.payment.ReferencePayableUseCase;
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase;
import de.quaneza.mobile.data.profile.ProfileIdSource;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.data.util.DocumentNameFormatter;
import de.quaneza.mobile.data.util.FeatureState;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.hint.Hint;
import de.quaneza.mobile.main.TitledController;
import de.quaneza.mobile.main.documents.payment.BankVerifier;
import de.quaneza.mobile.main.documents.payment.PaymentCompleteSheet;
import de.quaneza.mobile.main.documents.payment.PaymentReviewActivity;
import de.quaneza.mobile.main.documents.resolution.ClaimStatusViews;
import de.quaneza.mobile.main.documents.resolution.ResolutionSheet;
import de.quaneza.mobile.picker.PickerActivity;
import de.quaneza.mobile.support.AlertDialogBuilder;
import de.quaneza.mobile.support.BundleBuilder;
import de.quaneza.mobile.support.FileHelper;
import de.quaneza.mobile.support.ImageLoader;
import de.quaneza.mobile.support.Navigator;
import de.quaneza.mobile.deeplinks.util.ControllerKt;
import de.quaneza.mobile.deeplinks.util.ViewExtensionsKt;
import de.quaneza.mobile.widget.CircularProgress;
import de.quaneza.mobile.widget.ErrorView;
import de.quaneza.mobile.widget.LayoutChangeListener;
import de.quaneza.mobile.widget.MessageView;
import de.quaneza.mobile.widget.PdfScrollHandle;
import de.quaneza.ui.toolbar.OttoToolbar;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kotlin.Unit;

/**
 * The arguments bundle is the shared store for ids. It holds the title, document id, profile id
 * and hide-attach flag, and later the category id. Menu, export and retry handlers read ids from
 * it rather than from fields, so values written during loading are visible to them.
 */
public class DocumentDetailController extends TitledController {

  /**
   * One container for every subscription. onDestroyView calls clear() rather than dispose(), so
   * the same container accepts new subscriptions when the view is created again.
   */
  private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
  private static final String ARG_TITLE = "title";
  private static final String ARG_DOCUMENT_ID = "documentId";
  private static final String ARG_PROFILE_ID = "profileId";
  private static final String ARG_HIDE_ATTACH = "hideAttach";
  /**
   * Not set by either constructor. It is only written when document metadata arrives, so until
   * then the export and paid menu actions skip their work because the category id is null.
   */
  private static final String ARG_DOC_CATEGORY_ID = "doc_category_id";
  /**
   * Bundle key under which the payment presenter's Serializable state is saved with the view and
   * restored into the presenter.
   */
  private static final String STATE_VIEW_MODEL = "view_model_state";
  /**
   * Request code for the share intent started on SHARE_DOWNLOADED_DOCUMENT. Its result either
   * hands the chosen URI to the export presenter or clears the pending document.
   */
  private static final int REQUEST_ATTACH = 1;
  /**
   * Request code for the picker started on an OpenDocumentTransition. Its OK result opens the
   * document share screen.
   */
  private static final int REQUEST_PICK = 2;
  /**
   * A single interactor backs the document view model, the paid-state use case and observer, and
   * the mark-as-read call.
   */
  private final DocumentsInteractor documentsInteractor = ServiceLocator2.provideDocumentsInteractor();
  /**
   * Shown on every document SUCCESS state, where showIfNeeded decides whether anything appears.
   * Reset in onDetach.
   */
  private final Hint markHintStore;
  /**
   * Built in the constructor rather than per view, so paid-state and document streams outlive view
   * recreation. Their refresh() is called in onDestroyView.
   */
  private final MarkAsPaidViewModel paidStateViewModel;
  private final DocumentViewModel detailViewModel;
  private final DocumentExportPresenter exportViewModel =
    new DocumentExportPresenter(
      ServiceLocator2.provideDocumentsRepository(),
      new DocumentsAuthGate( ServiceLocator2.getAuthManager())
    );
  /**
   * Starts from the title argument in onCreateView and is replaced by the document name only when
   * that argument is null or empty. Used for the print job, the print file name and the share
   * screen.
   */
  private String title;
  /**
   * Filled from document metadata. It is combined with the title to form the print document name.
   */
  private Date documentDate;
  /**
   * Held only in this field, never in the bundle. A controller rebuilt through the Bundle
   * constructor therefore shows no thumbnail.
   */
  private Bitmap thumbnail;
  private PDFView pdfView;
  private ViewGroup loadingContainer;
  private CircularProgress progressBar;
  private MessageView errorView;
  private ViewGroup paidMarkLabel;
  private ProgressBar paidMarkProgress;
  private ExtendedFloatingActionButton payButton;
  private ErrorView docErrorView;
  /**
   * Null until setupToolbarMenu runs, which is why updatePaidMenuTitle checks for null before
   * retitling.
   */
  private MenuItem paidMenuItem;
  /**
   * Set on first application and cleared when the view is destroyed.
   */
  private boolean paidMarkApplied;
  private TextView titleView;
  private TextView subtitleView;
  /**
   * Latest transfer progress from any document state. Printing reads the PDF bytes from here at
   * click time.
   */
  private FileTransferProgress loadedDocumentState;
  /**
   * Inflated only when an owner screen and an activity are present. It serves as both the toolbar
   * menu button and the popup anchor.
   */
  private View toolbarMenu;
  /**
   * Created lazily in onCreateView only while null, so it survives view recreation.
   * onRestoreViewState feeds it the saved state.
   */
  private PaymentPresenter paymentViewModel;
  private PaymentCompleteSheet paymentDialog;
  private PopupMenu toolbarPopupMenu;
  /**
   * Refits the PDF on every layout change of the PDF view. Added in onViewCreated and removed in
   * onDestroyView.
   */
  private final LayoutChangeListener layoutChangeListener =
    new LayoutChangeListener(this::refitPdfKeepingPage, false);
  /**
   * Rebuilt in each onCreateView from the layout stub. Released and handed to LeakCanary's watcher
   * in onDestroyView.
   */
  private ResolutionSheet resolutionController;

  /**
   * Render callback from the PDF viewer. The page and size arguments are ignored; only the current
   * orientation decides between fit-to-width in landscape and the default zoom otherwise.
   */
  private void onPdfLayoutChanged(int page, float width, float height) {
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
      pdfView.fitToWidth();
    } else {
      pdfView.resetZoom();
    }
  }

  /**
   * The item offers the opposite of the current state. A paid document shows the mark-as-unpaid
   * prompt, and an unpaid one shows the mark-as-paid prompt.
   */
  private void updatePaidMenuTitle(boolean isPaid) {
    if (paidMenuItem != null) {
      int title = isPaid
        ? R.string.Documents_Marked_Unpaid_Prompt
        : R.string.Documents_Marked_Paid_Prompt;

      paidMenuItem.setTitle(title);
    }
  }

  /**
   * Receives the scroll offset from onPageScroll. An offset of 0 leaves the resolution sheet
   * alone, and any other offset, for example 0.3, hides it.
   */
  private void onPdfZoomChanged(int page, float pageWidth) {
    if (pageWidth != 0) {
      resolutionController.hide();
    }
  }

  /**
   * Surfaces PDF rendering and export write failures as a short toast carrying the throwable's
   * localized message.
   */
  private void showError(Throwable t) {
    Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
  }

  /**
   * Retrying after a generic load error restarts the whole document load in the view model.
   */
  private void onRetryClicked(View view) {
    detailViewModel.loadDocument();
  }

  /**
   * Central handler for document view states. The progress bar hides on SUCCESS, ERROR and
   * ERROR_NOT_FOUND and shows for every other state. The error banner collapses for every state
   * except ERROR. The switch then handles each state's specific work. documentId is captured at
   * subscription time, so every emission is compared against the same id.
   */
  private void onDocumentStateChanged(String documentId, DocumentViewModel.ViewState viewState) throws Exception {
    final DocumentViewModel.LoadState state = viewState.getLoadState();
    FileTransferProgress documentData = viewState.getProgress();
    // Stored before the switch, so printing always sees the latest progress object, including its
    // bytes once loaded.
    loadedDocumentState = documentData;
    Document document;

    if (
      state == DocumentViewModel.LoadState.SUCCESS ||
      state == DocumentViewModel.LoadState.ERROR ||
      state == DocumentViewModel.LoadState.ERROR_NOT_FOUND
    ) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }

    if (state != DocumentViewModel.LoadState.ERROR) {
      errorView.collapse();
    }

    switch (state) {
      case INITIAL:
        // The view model emits INITIAL before any work, and the controller kicks off the load
        // itself.
        detailViewModel.loadDocument();
        break;
      case DOCUMENT_METADATA_FETCHED:
        document = viewState.getDocument();
        documentDate = document.getDate();
        // Overwrites the profile id given at construction with the document's own, so later menu
        // actions and retries use the owning profile.
        getArgs().putString(ARG_PROFILE_ID, document.getProfileId());
        // Storing the category id here is what enables the export and paid menu actions, which
        // both require it.
        getArgs().putString(ARG_DOC_CATEGORY_ID, viewState.getDocument().getCategoryId());
        // A caller-supplied title wins. The document name fills in only when none was given.
        if (title == null || title.isEmpty()) {
          title = document.getName();
          titleView.setText(title);
        }
        if (document.getResolutionData() != null) {
          showResolution(document.getResolutionData());
        }
        // The payment presenter looks up payability for this document, and its state stream then
        // shows or hides the pay button.
        paymentViewModel.loadDocument(document.getId());
        break;
      case DOWNLOADING:
        // Feeds transferred and total byte counts to the circular progress.
        progressBar.setProgress(documentData.getTransferred(), documentData.getTotalSize());
        break;
      case SUCCESS:
        DocumentActionsLoader.DocumentActionResult actions = viewState.getAction();

        // The PDF view's tag holds the id of the document it already rendered, set in onPdfLoaded.
        // Repeated SUCCESS emissions for the same id skip reloading the bytes.
        if (!documentId.equals(pdfView.getTag())) {
          // A new listener per load ties the pay button's behaviour to PDF scrolling.
          PdfScrollFabListener fabScrollListener = new PdfScrollFabListener(pdfView, payButton);
          pdfView
            .fromBytes(documentData.getData())
            .scrollHandle(new PdfScrollHandle(pdfView.getContext()))
            .onPageScroll((page, offset) -> {
              fabScrollListener.onPageScrolled(page, offset);
              onPdfZoomChanged(page, offset);
            })
            .onLoad(page -> onPdfLoaded(documentId, page))
            .onRender(this::onPdfLayoutChanged)
            .onError(e -> showError(e))
            .load();
        }

        document = viewState.getDocument();
        // Without a document there is nothing to build menus or marks from, so the rest of the
        // SUCCESS handling is skipped.
        if (document == null) {
          return;
        }

        // Toolbar menu and paid mark are built once per view, on the first SUCCESS that
        // carries a document; later paid changes arrive through onPaidStateChanged instead.
        if (!paidMarkApplied) {
          setupToolbarMenu(document, viewState);
          updatePaidMark(document, actions);
          paidMarkApplied = true;
        }

        // Show paid mark hint
        markHintStore.showIfNeeded(this, null);

        if (document.getClaimableInfo() != null) {
          // Claimable documents show a status subtitle. The title's padding is removed in that
          // case, presumably to make room for it.
          titleView.setPadding(0, 0, 0, 0);
        }

        // The resolution sheet is shown again here, because SUCCESS can carry resolution data that
        // metadata did not.
        if (document.getResolutionData() != null) {
          showResolution(document.getResolutionData());
        }

        // Applied on every SUCCESS, with the document's claimable info passed as-is, which may be
        // null.
        ClaimStatusViews.Companion.applyClaimStatus(subtitleView, document.getClaimableInfo());

        break;
      case ERROR:
        errorView.showMessageResWithListener(R.string.App_Error, this::onRetryClicked);
        break;
      case ERROR_NOT_FOUND:
        // Not-found uses a separate full view instead of the retryable banner, since retrying
        // cannot help.
        docErrorView.setVisibility(View.VISIBLE);
        docErrorView.showMessageRes(R.string.Document_NotFound);
        break;
    }
  }

  /**
   * Handles one-off transitions from the document view model. Open starts the picker with
   * CLEAR_TOP and REQUEST_PICK. Idle reports that attaching is disabled. Resolved pushes a new
   * detail screen for another document, without a thumbnail and with attach allowed.
   */
  private void onAttachmentAction(DocumentViewModel.Transition action) throws Exception {
    if (action instanceof DocumentViewModel.Transition.OpenDocumentTransition) {
      DocumentViewModel.Transition.OpenDocumentTransition openNewDocument =
        (DocumentViewModel.Transition.OpenDocumentTransition) action;
      startActivityForResult(PickerActivity.Companion.documentIntent(
        getActivity(),
        openNewDocument.getDocumentId(),
        openNewDocument.getProfileId()
      ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_PICK);
    } else if (action instanceof DocumentViewModel.Transition.IdleTransition) {
      showErrorDialog(R.string.Attachment_disabledMessage);
    } else if (action instanceof DocumentViewModel.Transition.ResolvedTransition) {
      DocumentViewModel.Transition.ResolvedTransition resolvedAction =
        (DocumentViewModel.Transition.ResolvedTransition) action;
      DocumentDetailController router = new DocumentDetailController(
        resolvedAction.getTitle(),
        resolvedAction.getDocumentId(),
        null,
        resolvedAction.getProfileId(),
        false
      );

      // The new screen targets this controller's parent rather than this controller.
      router.setTargetController(getParentController());
      getRouter().pushController(RouterTransaction.with(router));
    }
  }

  /**
   * Runs as the end action of the fade-out in onPdfLoaded, so the overlay is removed from layout
   * only after it is fully transparent.
   */
  private void hideLoadingContainer() {
    loadingContainer.setVisibility(View.GONE);
  }

  /**
   * Retry reuses the failed result's document id and the stored category id, but passes a null
   * profile id.
   */
  private void onExportRetryClicked(DocumentExportPresenter.ExportStateResult result, View view) {
    String categoryId = getArgs().getString(ARG_DOC_CATEGORY_ID);
    exportViewModel.startExport(null, result.getDocumentId(), categoryId);
  }

  private void onExportStateChanged(DocumentExportPresenter.ExportStateResult result)
    throws Exception {
    // Only the ERROR export state changes the UI. Every other state is ignored here.
    if (result.getState() == DocumentExportPresenter.ExportState.ERROR) {
      errorView.showMessageResWithListener(R.string.App_Error, v -> onExportRetryClicked(result, v));
    }
  }

  private void onExportEvent(DocumentExportPresenter.ExportEvent event)
    throws Exception {
    if (event.getType() == DocumentExportPresenter.ExportEventType.SHARE_DOWNLOADED_DOCUMENT) {
      String fileName = event.getFileName();
      // The downloaded bytes go to a temporary file that is shared with REQUEST_ATTACH.
      // onActivityResult then reports the outcome back to the export presenter.
      ControllerKt.shareFile(this, FileHelper.writeTempFile(getActivity(), fileName, event.getBytes()), REQUEST_ATTACH);
    } else if (event.getType() == DocumentExportPresenter.ExportEventType.COMPLETE_DOCUMENT_EXPORT) {
      // COMPLETE_DOCUMENT_EXPORT carries the destination URI picked earlier plus the bytes to
      // write there.
      Uri uri = event.getUri().get();
      byte[] bytes = event.getBytes();
      // Bytes are written only when both a destination and data are present; IO failures are
      // logged and shown.
      if (uri != null && bytes != null) {
        try {
          FileHelper.writeBytesToUri(getApplicationContext(), uri, bytes);
        } catch (IOException e) {
          DebugLog.logException(e);
          showError(e);
        }
      }
    } else if (event.getType() == DocumentExportPresenter.ExportEventType.EXPORT_QUEUED) {
      String categoryId = getArgs().getString(ARG_DOC_CATEGORY_ID);

      // The export is logged when it is queued, not when it completes, with the stored category id
      // and the "detail" source.
      AnalyticsTracker.getInstance(getApplicationContext()).logEvent(
        new DocumentExportEvent(categoryId, "detail")
      );
    } else if (event.getType() == DocumentExportPresenter.ExportEventType.EXPORT_DISABLED) {
      showErrorDialog(R.string.Documents_Export_disabledMessage);
    }
  }

  /**
   * Retries by requesting the opposite of the failed result's paid flag. For example, a failed
   * result with isPaid false retries marking the document as paid.
   */
  private void onPaidRetryClicked(String profileId, MarkAsPaidViewModel.TransitionResult result, View view) {
    setPaidState(profileId, result.getDocumentId(), result.getCategoryId(), !result.isPaid());
  }

  /**
   * Reacts to paid-state results, which come both from user toggles and from watchDocument. ERROR
   * shows a retry banner, and every other state collapses it. LOADING swaps the label for a
   * spinner and hides the pay button. Other states show the label according to isPaid and reload
   * payability so the pay button can reappear. The menu title follows isPaid on every result.
   */
  private void onPaidStateChanged(MarkAsPaidViewModel.TransitionResult result) throws Exception {
    if (result.getState() == MarkAsPaidViewModel.TransitionState.ERROR) {
      String profileId = getArgs().getString(ARG_PROFILE_ID, null);
      errorView.showMessageResWithListener(R.string.App_Error, v -> onPaidRetryClicked(profileId, result, v));
    } else {
      errorView.collapse();
    }

    if (result.getState() == MarkAsPaidViewModel.TransitionState.LOADING) {
      ViewExtensionsKt.show(paidMarkProgress);
      ViewExtensionsKt.hide(paidMarkLabel);
      payButton.setVisibility(View.GONE);
    } else {
      ViewExtensionsKt.hide(paidMarkProgress);
      ViewExtensionsKt.setVisible(paidMarkLabel, result.isPaid());
      // The pay button was hidden during loading. Reloading the payment presenter lets its state
      // stream decide whether to show it again.
      paymentViewModel.loadDocument(result.getDocumentId());
    }

    updatePaidMenuTitle(result.isPaid());
  }

  /**
   * The pay button is visible only for PayableState. Every other payment state hides it.
   */
  private void onPaymentButtonStateChanged(PaymentPresenter.State state) throws Exception {
    if (state instanceof PaymentPresenter.State.PayableState) {
      payButton.setVisibility(View.VISIBLE);
    } else {
      payButton.setVisibility(View.GONE);
    }
  }

  /**
   * Payment transitions need an activity, so they are dropped while detached. Pay opens the
   * payment review screen with the profile, document and payment reference.
   */
  private void onPaymentEvent(PaymentPresenter.Transition event) throws Exception {
    if (getActivity() == null) return;
    if (event instanceof PaymentPresenter.Transition.Pay) {
        PaymentPresenter.Transition.Pay pay = (PaymentPresenter.Transition.Pay) event;
        startActivity(PaymentReviewActivity.Companion.createIntent(
          getActivity(),
          pay.getProfileId(),
          pay.getDocId(),
          pay.getPayRef()
        ));
    } else if (event instanceof PaymentPresenter.Transition.Begin) {
      errorView.collapse();
      PaymentPresenter.Transition.Begin begin = (PaymentPresenter.Transition.Begin) event;
      // Avoids stacking a second completion sheet when Begin is emitted again while one is still
      // showing.
      if (paymentDialog == null || !paymentDialog.isShowing()) {
        Context context = pdfView.getContext();
        paymentDialog = new PaymentCompleteSheet(context, begin.getDocId(), begin.getProfileId());
        paymentDialog.show();
      }
    }
  }

  /**
   * Always returns true, so every click counts as consumed. Clicks are ignored until the document
   * bytes captured at menu setup are present.
   */
  private boolean onMenuItemSelected(
    FileTransferProgress documentData,
    Document document,
    MenuItem item
  ) {

    if (documentData == null || !documentData.hasData()) {
      return true;
    }

    Bundle args = getArgs();
    String documentId = args.getString(ARG_DOCUMENT_ID);
    String profileId = args.getString(ARG_PROFILE_ID, null);
    // The category id is only in the arguments after metadata arrived. The export and paid actions
    // silently do nothing without it.
    String categoryId = getArgs().getString(ARG_DOC_CATEGORY_ID);

    switch (item.getItemId()) {
      case R.id.export:
        if (documentId != null && categoryId != null) {
          exportViewModel.startExport(profileId, documentId, categoryId);
        }
        break;
      case R.id.attach:
        detailViewModel.loadActionState();
        break;
      case R.id.paid:

        if (documentId != null && categoryId != null) {
          // The current paid state is read from the label's visibility. A visible label means
          // paid, so the click requests unpaid, and the reverse.
          boolean paid = paidMarkLabel.getVisibility() != View.VISIBLE;

          setPaidState(profileId, documentId, categoryId, paid);

          DocumentMarkEvent markEvent = new DocumentMarkEvent(
            document.getCategoryId(),
            paid ? "paid" : "unpaid",
            "detail"
          );

          AnalyticsTracker.getInstance(getActivity()).logEvent(markEvent);
        }
        break;
      case R.id.print:
        // The print service is taken from the activity's unlocalized context. A null context is
        // reported to Crashlytics as a non-fatal exception instead of printing.
        Context context = ((BaseActivity) getActivity()).getUnlocalizedContext();
        if (context != null) {
          String name = DocumentNameFormatter.formatDocumentName(title, documentDate);
          PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
          // The adapter receives the formatted name, the rendered page count and the bytes from
          // the most recent document state.
          printManager.print("examplecare - " + title,
            new DocumentPrintAdapter(name, pdfView.getPageCount(), loadedDocumentState.getData()),
            null
          );
          AnalyticsTracker.getInstance(getApplicationContext()).logEvent(new DocumentPrintEvent());
        } else {
          FirebaseCrashlytics.getInstance().recordException(
            new NullPointerException("Unlocalized context is null")
          );
        }
        break;
    }

    return true;
  }

  /**
   * Nested content provider that reports every URI as application/pdf. It rejects queries,
   * inserts, updates and deletes with UnsupportedOperationException.
   */
  public static class PdfContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
      // Returning true tells the framework the provider loaded successfully; there is nothing to
      // initialise.
      return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
      throw new UnsupportedOperationException("No external updates");
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
      return "application/pdf";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
      throw new UnsupportedOperationException("No external updates");
    }

    @Nullable
    @Override
    public Cursor query(
      @NonNull Uri uri,
      @Nullable String[] projection,
      @Nullable String selection,
      @Nullable String[] selectionArgs,
      @Nullable String sortOrder
    ) {

      throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int update(
      @NonNull Uri uri,
      @Nullable ContentValues values,
      @Nullable String selection,
      @Nullable String[] selectionArgs
    ) {

      throw new UnsupportedOperationException("No external updates");
    }
  }

  /**
   * Unit-typed wrapper around openPaymentFlow for callers that expect a Kotlin function result.
   */
  private Unit startPayment() {
    openPaymentFlow();
    return null;
  }

  /**
   * Unit-typed wrapper around openAttachmentFlow, following the same pattern as startPayment.
   */
  private Unit startAttachment() {
    openAttachmentFlow();
    return null;
  }

  /**
   * The click listener is replaced on each show. It uses the progress and document captured when
   * setupToolbarMenu ran, not the latest state.
   */
  private void showToolbarMenu(
    FileTransferProgress documentData,
    Document document,
    View anchor
  ) {

    toolbarPopupMenu
      .setOnMenuItemClickListener(internalBtn ->
        onMenuItemSelected(documentData, document, internalBtn)
      );
    toolbarPopupMenu.show();
  }

  /**
   * Both zoom calls can move the viewport, so the current page is read first and jumped back to
   * afterwards. For example, a reader on page 4 stays on page 4 after rotating. Returns
   * Unit.INSTANCE because LayoutChangeListener takes a Kotlin function.
   */
  private Unit refitPdfKeepingPage() {
    int page;

    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        page = pdfView.getCurrentPage();
        pdfView.fitToWidth();
        pdfView.jumpTo(page);
    } else {
        page = pdfView.getCurrentPage();
        pdfView.resetZoom();
        pdfView.jumpTo(page);
    }

    return Unit.INSTANCE;
  }

  /**
   * The toolbar back button delegates to the activity's back handling, and does nothing when
   * detached.
   */
  private void onBackClicked(android.view.View view) {
    Activity activity = getActivity();

    if (activity != null) {
      activity.onBackPressed();
    }
  }

  /**
   * The resolution sheet's scroll positions set the PDF view's bottom margin, so the sheet does
   * not cover the document. Reassigning the mutated params triggers a new layout.
   */
  private void applyBottomMargin(Integer margin) throws Exception {
    ViewGroup.MarginLayoutParams layoutParams =
      (ViewGroup.MarginLayoutParams) pdfView.getLayoutParams();
    layoutParams.bottomMargin = margin;
    pdfView.setLayoutParams(layoutParams);
  }

  /**
   * Subscribes to document view states and to the one-off transitions. Both disposables go into
   * the shared container, so they end with the view.
   */
  private void observeDocument() {
    String documentId = getArgs().getString(ARG_DOCUMENT_ID);
    io.reactivex.disposables.Disposable disposable = detailViewModel
      .getStates()
      .subscribe(state -> onDocumentStateChanged(documentId, state));
    disposables.add(disposable);

    disposable = detailViewModel
      .getTransitions()
      .subscribe(this::onAttachmentAction);
    disposables.add(disposable);
  }

  private void onPayClicked(View view) {
    AnalyticsTracker.getInstance(view.getContext()).logEvent(new DocumentPaymentStartEvent());
    paymentViewModel.onPayClicked();
  }

  /**
   * subscribeToLoads is called before the state and event subscriptions, so export work is wired
   * up before its results are observed.
   */
  private void observeExport() {
    exportViewModel.subscribeToLoads();
    disposables.add(
      exportViewModel
        .stateStream()
        .subscribe(this::onExportStateChanged));
    disposables.add(
      exportViewModel
        .eventStream()
        .subscribe(this::onExportEvent));
  }

  /**
   * Paid-state results from toggles and from watchDocument all flow into onPaidStateChanged.
   */
  private void observePaidState() {
    io.reactivex.disposables.Disposable disposable = paidStateViewModel
      .getResults()
      .subscribe(this::onPaidStateChanged);
    disposables.add(disposable);
  }

  /**
   * Called once per successful PDF load. It marks the document as read, ignores success and only
   * logs errors.
   */
  private void loadDocument(String documentId) {
    io.reactivex.disposables.Disposable disposable = documentsInteractor
      .markAsRead(documentId)
      .subscribe(() -> {
      }, DebugLog::logException);

    disposables.add(disposable);
  }

  /**
   * Button visibility follows the presenter's states. Navigation and the completion sheet follow
   * its transitions.
   */
  private void observePayment() {
    disposables.add(
      paymentViewModel
        .getStates()
        .subscribe(this::onPaymentButtonStateChanged)
    );

      disposables.add(
          paymentViewModel
            .getTransitions()
            .subscribe(this::onPaymentEvent)
      );
    }

  /**
   * The view model takes documentId before profileId, which is the reverse of this method's
   * parameter order.
   */
  private void setPaidState(String profileId, String documentId, String categoryId, boolean paid) {
    paidStateViewModel.startMarkAsPaid(documentId, profileId, categoryId, paid);
  }

  /**
   * Both action objects receive this controller, so the sheet's buttons can call back into it.
   */
  private void showResolution(ResolutionSummary resolutionData) {
    resolutionController.show(
      resolutionData,
      new ResolutionPrimaryAction(this),
      new ResolutionSecondaryAction(this)
    );
  }

  /**
   * Logs the question event and then asks for the attachment action state. The answer comes back
   * as a transition handled by onAttachmentAction.
   */
  private void openAttachmentFlow() {
    AnalyticsTracker.getInstance(getActivity()).logEvent(
      new DocumentLabrAskQuestionEvent()
    );
    detailViewModel.loadActionState();
  }

  /**
   * A document is markable only when the mark-as-paid feature is anything other than HIDDEN and
   * the customer-paid-invoice filter accepts the document. Both checks must pass.
   */
  private boolean isPaidMarkable(
    Document document,
    DocumentActionsLoader.DocumentActionResult documentAction
  ) {
    CustomerPaidInvoiceFilter filter = CustomerPaidInvoiceFilter.instance;

    return documentAction.getMarkAsPaid() != FeatureState.HIDDEN && filter.isCustomerPaidInvoice(document);
  }

  /**
   * Builds the overflow popup once per view. It does nothing if the controller is destroyed,
   * detached or being destroyed. Each item's visibility mirrors the feature states from the action
   * result.
   */
  @android.annotation.SuppressLint("RestrictedApi")
  private void setupToolbarMenu(Document document, DocumentViewModel.ViewState viewData) {
    if (
      isDestroyed() || !isAttached() || isBeingDestroyed()
    ) return;

    FileTransferProgress documentData = viewData.getProgress();
    DocumentActionsLoader.DocumentActionResult documentAction = viewData.getAction();
    // getOwnerScreen() is used without a null check here, unlike in setupToolbarTitle.
    OttoToolbar toolbar = getOwnerScreen().getToolbar();
    toolbar.setMenu(toolbarMenu);
    toolbarPopupMenu = new PopupMenu(getActivity(), toolbarMenu);
    Menu menu = toolbarPopupMenu.getMenu();
    MenuBuilder menuBuilder;

    // Optional icons can only be turned on through MenuBuilder, an AppCompat restricted API. That
    // is why the method suppresses the RestrictedApi lint.
    if (menu instanceof MenuBuilder) {
      menuBuilder = (MenuBuilder) menu;
      menuBuilder.setOptionalIconsVisible(true);
    }

    toolbarPopupMenu.getMenuInflater().inflate(R.menu.document_detail, menu);
    // important: we have to take care explicitly to disable disallowed features visually
    menu
      .findItem(R.id.attach)
      .setVisible(!getArgs().getBoolean(ARG_HIDE_ATTACH) &&
        !documentAction.getAttach().equals(FeatureState.HIDDEN));
    menu
      .findItem(R.id.print)
      .setVisible(!documentAction.getPrint().equals(FeatureState.HIDDEN));
    menu
      .findItem(R.id.export)
      .setVisible(!documentAction.getExport().equals(FeatureState.HIDDEN));
    paidMenuItem = menu.findItem(R.id.paid);
    // Kept in a field so later paid-state results can retitle the item.
    paidMenuItem.setVisible(isPaidMarkable(document, documentAction));
    toolbarMenu.setOnClickListener(v -> showToolbarMenu(documentData, document, v));
  }

  /**
   * Logs the invoice event and asks the document view model to load resolution data.
   */
  private void openPaymentFlow() {
    AnalyticsTracker.getInstance(getActivity()).logEvent(new DocumentLabrInvoiceEvent());
    detailViewModel.loadResolution();
  }

  /**
   * A null paid flag means the document carries no customer mark, so nothing changes. Otherwise
   * the label shows only when the document is both markable and marked paid, and the menu title
   * follows the flag alone.
   */
  private void updatePaidMark(
    Document document,
    DocumentActionsLoader.DocumentActionResult documentAction
  ) {
    if (document.isMarkedPaidByCustomer() == null) return;

    ViewExtensionsKt.setVisible(
      paidMarkLabel,
      isPaidMarkable(document, documentAction) && document.isMarkedPaidByCustomer()
    );

    updatePaidMenuTitle(document.isMarkedPaidByCustomer());
  }

  /**
   * Inflates the two-line toolbar title and keeps its title and subtitle views. Without an owner
   * screen it returns early, leaving both views null.
   */
  private void setupToolbarTitle(String title) {
    if (getOwnerScreen() == null) return;

    OttoToolbar toolbar = getOwnerScreen().getToolbar();
    Context context = ControllerKt.getControllerContext(this);
    LayoutInflater inflater = LayoutInflater.from(context);
    View toolbarTitleView = inflater.inflate(
      R.layout.toolbar_two_line,
      toolbar,
      false
    );
    titleView = toolbarTitleView.findViewById(R.id.twoLineTitle);
    subtitleView = toolbarTitleView.findViewById(R.id.twoLineSubtitle);
    titleView.setText(title);

    toolbar.setTitle(toolbarTitleView);
  }

  /**
   * Fades the loading overlay out and records the loaded id in the view's tag, which the SUCCESS
   * handler checks. It then marks the document as read.
   */
  private void onPdfLoaded(String documentId, int pageCount) {
    loadingContainer
      .animate()
      .alpha(0f)
      .withEndAction(this::hideLoadingContainer)
      .start();
    pdfView.setTag(documentId);
    loadDocument(documentId);
  }

  /**
   * The theme wrapper gives the dialog the app's day/night theme whatever the activity's own theme
   * is.
   */
  private void showErrorDialog(@StringRes int messageId) {
    new AlertDialogBuilder(
      new ContextThemeWrapper(
        getActivity(),
        de.quaneza.mobile.R.style.Theme_Quaneza_DayNight
      )
    )
      .setMessage(messageId)
      .setPositiveButton(R.string.App_OK, null)
      .show();
  }

  /**
   * Restores the payment presenter's state saved by onSaveViewState. The presenter already exists
   * at this point, because onCreateView runs first.
   */
  @Override
  protected void onRestoreViewState(
    @NonNull @org.jetbrains.annotations.NotNull View view,
    @NonNull @org.jetbrains.annotations.NotNull Bundle savedViewState
  ) {
    super.onRestoreViewState(view, savedViewState);
    Serializable serializable = savedViewState.getSerializable(STATE_VIEW_MODEL);
    paymentViewModel.setState(serializable);
  }

  @Override
  protected void onSaveViewState(
    @NonNull @org.jetbrains.annotations.NotNull View view,
    @NonNull @org.jetbrains.annotations.NotNull Bundle outState
  ) {
    super.onSaveViewState(view, outState);
    // The presenter's state object is cast to Serializable to fit into the bundle.
    outState.putSerializable(STATE_VIEW_MODEL, (Serializable) paymentViewModel.getState());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    switch (requestCode) {
      case REQUEST_ATTACH:

        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            exportViewModel.onDownloaded(data::getData);
          }
        } else {
          exportViewModel.clearPendingDocument();
        }

        break;
      case REQUEST_PICK:

        if (resultCode != Activity.RESULT_OK || data == null) return;
        String splash = data.getStringExtra("extra_result_message");
        String chatId = data.getStringExtra("extra_result_chat_id");
        String documentId = getArgs().getString(ARG_DOCUMENT_ID);
        String profileId = getArgs().getString(ARG_PROFILE_ID);
        // Opens the share screen using ids from the arguments, including the profile id set from
        // metadata, and the current title.
        Navigator.openDocumentShare(
          getActivity(),
          profileId,
          chatId,
          splash,
          profileId,
          documentId,
          title
        );
        break;
    }
  }

  /**
   * Convenience constructor that packs its arguments into a bundle for the Bundle constructor. The
   * thumbnail is set afterwards, only on this instance.
   */
  public DocumentDetailController(String title, String documentId, @Nullable Bitmap thumbnail, @Nullable String profileId, boolean hideAttach) {
    this(new BundleBuilder(new Bundle())
      .putString(ARG_TITLE, title)
      .putString(ARG_DOCUMENT_ID, documentId)
      .putString(ARG_PROFILE_ID, profileId)
      .putBoolean(ARG_HIDE_ATTACH, hideAttach)
      .getBundle());
    this.thumbnail = thumbnail;
  }

  /**
   * Runs after onCreateView has assigned the views. It wires the export and payment streams,
   * starts watching paid changes when a document id exists, and adds the refit layout listener.
   */
  @Override
  public void onViewCreated(
    @org.jetbrains.annotations.NotNull View view,
    @org.jetbrains.annotations.NotNull Context context) {

    super.onViewCreated(view, context);
    observeExport();
    observePayment();
    String documentId = getArgs().getString(ARG_DOCUMENT_ID);

    if (documentId != null) {
      paidStateViewModel.watchDocument(documentId);
    }
    pdfView.addOnLayoutChangeListener(layoutChangeListener);
  }

  @Override
  protected void onAttach(@org.jetbrains.annotations.NotNull View view) {
    super.onAttach(view);
    paymentViewModel.subscribeToTokens();
  }

  /**
   * Builds the view. A null profile id throws immediately. The views and the title view are
   * assigned before observeDocument, because the state handler touches them as soon as a state
   * arrives.
   */
  @NonNull
  @Override
  protected View onCreateView(
    @NonNull LayoutInflater inflater,
    @NonNull ViewGroup container
  ) {
    title = getArgs().getString(ARG_TITLE);
    String profileId = getArgs().getString(ARG_PROFILE_ID);
    Objects.requireNonNull(profileId);

    // The presenter is kept across views, so this chain of payability checks is built only for the
    // first view.
    if (paymentViewModel == null) {
      paymentViewModel = new PaymentPresenter(
        ServiceLocator2.provideDocumentsInteractor(),
        ServiceLocator2.providePaymentInteractor(),
        new PayableChecker(
          new SupportsPaymentUseCase(
            new ProfileIdSource(
              profileId,
              ServiceLocator2.provideProfileInteractor()
            ),
            new PaymentVerifierUseCase(
              new BankVerifier(
                getApplicationContext(),
                ServiceLocator2.provideGiniHealth()
              )
            ),
            FeatureFlags.INSTANCE,
            new DefaultSchedulers()
          ),
          new ReferencePayableUseCase(
            ServiceLocator2.providePaymentRepository((AppCompatActivity) getActivity())
          ),
          new DefaultSchedulers()
        )
      );
    }

    if (getOwnerScreen() != null && getActivity() != null) {
      OttoToolbar toolbar = getOwnerScreen().getToolbar();
      //set up back button
      toolbar.setBackButtonVisible(true);
      toolbar.setOnBackButtonClickListener(this::onBackClicked);
      // setup the menu button
      toolbarMenu = inflater.inflate(
        de.quaneza.mobile.R.layout.documents_detail_toolbar_menu,
        toolbar,
        false
      );
      // clear the main menu
      getOwnerScreen().getToolbar().clearMenu();
    }

    View controller = inflater
      .inflate(R.layout.documents_detail_controller, container, false);
    pdfView = controller.findViewById(R.id.pdfView);
    loadingContainer = controller.findViewById(R.id.loadingContainer);
    progressBar = controller.findViewById(R.id.progressBar);
    errorView = controller.findViewById(R.id.errorMessage);
    paidMarkLabel = controller.findViewById(R.id.paidMarkLabel);
    paidMarkProgress = controller.findViewById(R.id.paidMarkProgress);
    payButton = controller.findViewById(R.id.payBtn);
    ImageView thumbnailView = controller.findViewById(R.id.thumbnailView);
    docErrorView = controller.findViewById(R.id.docErrorView);
    resolutionController = new ResolutionSheet(
      controller.findViewById(R.id.resolutionStub),
      ServiceLocator2.provideInteractionsInteractor()
    );
    // Each scroll position of the sheet becomes the PDF view's bottom margin.
    io.reactivex.disposables.Disposable disposable = resolutionController
      .observeScrollPositions()
      .subscribe(this::applyBottomMargin);
    disposables.add(disposable);

    // Shows the in-memory thumbnail in the loading container while the PDF is still downloading.
    if (thumbnail != null) {
      thumbnailView.setImageBitmap(
        ImageLoader.toDisplayBitmap(getActivity(), thumbnail));
    }

    payButton.setOnClickListener(this::onPayClicked);
    setupToolbarTitle(title);
    observeDocument();
    observePaidState();

    return controller;
  }

  /**
   * Resets the per-view pieces. View models are refreshed, subscriptions cleared, the PDF view
   * recycled, the sheet released and the layout listener removed. paidMarkApplied is reset so the
   * next view builds its menu and mark again.
   */
  @Override
  protected void onDestroyView(View view) {
    super.onDestroyView(view);
    detailViewModel.refresh();
    paidStateViewModel.refresh();
    disposables.clear();
    pdfView.recycle();
    exportViewModel.refresh();
    resolutionController.release();
    loadingContainer.clearAnimation();
    paymentViewModel.refresh();
    pdfView.removeOnLayoutChangeListener(layoutChangeListener);
    paidMarkApplied = false;
    leakcanary.AppWatcher.INSTANCE.getObjectWatcher().expectWeaklyReachable(resolutionController, "MyService received Service#onDestroy() callback");
  }

  /**
   * Stops the payment token subscription started in onAttach and resets the mark hint.
   */
  @Override
  protected void onDetach(@NonNull @org.jetbrains.annotations.NotNull View view) {
    super.onDetach(view);
    paymentViewModel.disposePaymentSubscription();
    markHintStore.reset();
  }

  @Override
  protected String getTrackingName() {
    return "document_detail";
  }

  /**
   * Bundle constructor that builds the view models living for the controller's whole lifetime. A
   * missing document id or profile id throws a NullPointerException here.
   */
  public DocumentDetailController(Bundle args) {
    super(args);

    AuthInteractor authInteractor = ServiceLocator2.getAuthManager();
    markHintStore =
        ServiceLocator2.provideAnalyticsService().getHint("document_mark_hint");
    paidStateViewModel = new MarkAsPaidViewModel(
        new MarkAsPaidUseCase(documentsInteractor),
        new PaidChangeObserver(documentsInteractor));
    String docId = args.getString(ARG_DOCUMENT_ID);
    Objects.requireNonNull(docId);
    String profileId = args.getString(ARG_PROFILE_ID);
    Objects.requireNonNull(profileId);
    detailViewModel = new DocumentViewModel(
      documentsInteractor,
        profileId,
      docId,
        new DocumentActionsLoader(
          new FreemiumAvailabilityProvider(authInteractor),
          new ChatSupportStateProvider(authInteractor),
          new DocumentsAuthGate(authInteractor)
        )
    );
  }

  /**
   * Public Unit-typed entry point that starts the payment flow.
   */
  public Unit onPaymentStarted() {
    startPayment();
    return null;
  }

  /**
   * Public Unit-typed entry point that starts the attachment flow.
   */
  public Unit onAttachmentStarted() {
    startAttachment();
    return null;
  }
}
