/*
 * A shared shell for profile detail screens. It inflates a common layout with message views, a
 * scroll container, a submit button and a progress bar, then asks the subclass for the content to
 * place in the scroll container. By default it loads the profile on creation and shows progress
 * while loading. The result goes to onProfileApplied, or an error is shown with a retry that
 * forces a reload. Subclasses drive the submit button and the messages through the protected
 * helpers.
 */
package de.quaneza.mobile.main.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.profile.Profile;
import de.quaneza.mobile.data.profile.ProfileRepository;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.main.TitledLayoutController;
import de.quaneza.mobile.deeplinks.util.ViewExtensionsKt;
import de.quaneza.mobile.widget.MessageView;

import io.reactivex.disposables.Disposable;

public abstract class ProfileDetailController extends TitledLayoutController {
    private FrameLayout progressBar;
    private ScrollView scrollContainer;
    private TextView submitButton;
    private MessageView errorView;
    private MessageView successView;
    private Disposable pendingRequest;
    private ProfileRepository profileService;

    protected ProfileDetailController() {
        super(null, R.layout.profile_detail_controller);
    }

    protected ProfileDetailController(Bundle args) {
        super(args, R.layout.profile_detail_controller);
    }

    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @Nullable Bundle savedViewState) {
        // Fetched before the content view is created, so subclasses can use getProfileService from
        // createContentView.
        profileService = ServiceLocator2.provideProfileInteractor();

        View view = super.onCreateView(inflater, container, savedViewState);
        // These lookups must come before createContentView, because subclasses call
        // setSubmitClickListener and setSubmitEnabled from it, and both use submitButton.
        successView = view.findViewById(R.id.successMessageView);
        errorView = view.findViewById(R.id.errorMessageView);
        scrollContainer = view.findViewById(R.id.scrollContainer);
        submitButton = view.findViewById(R.id.submitButton);
        progressBar = view.findViewById(R.id.progressBar);

        // A resource id of 0 leaves the title unset.
        if (getSubmitTitleResId() != 0) {
            setTitleRes(getSubmitTitleResId());
        }

        scrollContainer.addView(createContentView(inflater, scrollContainer));

        // Subclasses that return false from shouldLoadOnCreate skip this load entirely.
        if (shouldLoadOnCreate()) {
            loadProfile(false);
        }

        return view;
    }

    protected abstract View createContentView(@NonNull LayoutInflater inflater, ViewGroup container);

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);

        // Stops a profile load still in flight so that its callbacks do not touch the destroyed
        // views.
        if (pendingRequest != null) {
            pendingRequest.dispose();
        }
    }

    protected boolean shouldLoadOnCreate() {
        return true;
    }

    @StringRes
    protected abstract int getSubmitTitleResId();

    protected int getSuccessMessageResId() {
        return R.string.Profile_ChangesSaved;
    }

    protected void hideMessages() {
        successView.setExpanded(false);
        errorView.setExpanded(false);
    }

    protected ProfileRepository getProfileService() {
        return profileService;
    }

    protected void showErrorRetry(View.OnClickListener listener) {
        // The wrapper hides both messages before it calls the given listener.
        errorView.showMessageResWithListener(R.string.App_Error, (view -> {
            hideMessages();
            listener.onClick(view);
        }));
    }

    protected void reload() {
        this.loadProfile(true);
    }

    protected void setLoading(boolean isLoading) {
        // Messages are hidden only when loading starts; ending a load leaves any message in place.
        if (isLoading) {
            hideMessages();
        }
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    protected void setSubmitVisible(boolean isVisible) {
        ViewExtensionsKt.setVisible(submitButton, isVisible);
    }

    protected void setSubmitClickListener(View.OnClickListener listener) {
        // Setting a listener also makes the button visible.
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(listener);
    }

    protected void setSubmitText(String text) {
        submitButton.setText(text);
    }

    protected void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    /**
     * A hook with an empty default; subclasses override it to use the loaded profile.
     */
    protected void onProfileApplied(Profile profile) {
    }

    protected void showErrorMessage() {
        errorView.showMessageRes(R.string.App_Error);
    }

    protected void showSuccessMessage() {
        successView.showMessageRes(getSuccessMessageResId());
    }

    protected void updateLoadingState(boolean isLoading) {
        setLoading(isLoading);
        // Submit stays disabled for as long as a request is shown as loading.
        setSubmitEnabled(!isLoading);
    }

    private void loadProfile(boolean force) {
        // A new load replaces any earlier one, so only the latest result is applied.
        if (pendingRequest != null) {
            pendingRequest.dispose();
        }
        setLoading(true);

        // force is false for the initial load and true for a retry through reload.
        pendingRequest = profileService.observeProfiles(force).subscribe(this::onProfileLoaded, this::onLoadError);
    }

    private void onProfileLoaded(Profile profile) throws Exception {
        setLoading(false);
        onProfileApplied(profile);
        // The content is shown only after onProfileApplied has run.
        scrollContainer.setVisibility(View.VISIBLE);
    }

    private void onLoadError(Throwable t) throws Exception {
        setLoading(false);
        // Retry runs reload, which forces a fresh load.
        errorView.showMessageResWithListener(R.string.App_Error, this::onRetryClick);
    }

    private void onRetryClick(View view) {
        this.reload();
    }
}
