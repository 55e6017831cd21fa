/*
 * Lets the user change the account password from a profile detail screen. Every edit in the three
 * fields hides messages, clears the repeat error and recomputes whether submit is enabled. On
 * submit, the new and repeated passwords are compared and, if they are equal, the change is sent
 * through the profile interactor. The request is tracked in its own disposable, separate from the
 * base class's, and is disposed when the view is destroyed or a new submit starts.
 */
package de.quaneza.mobile.main.profile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import de.quaneza.mobile.R;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.util.PasswordPatterns;

import java.util.regex.Pattern;

import io.reactivex.disposables.Disposable;

public class PasswordChangeController extends ProfileDetailController implements TextWatcher, View.OnClickListener {
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private TextInputLayout repeatPasswordLayout;
    private EditText repeatPasswordInput;
    /**
     * Separate from the base class's private request, so this class must dispose it itself.
     */
    private Disposable pendingRequest2;
    private Pattern passwordPattern;

    @Override
    protected View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View result = inflater.inflate(R.layout.profile_password_controller, container, false);
        this.currentPasswordInput = result.findViewById(R.id.currentPasswordInput);
        this.newPasswordInput = result.findViewById(R.id.newPasswordInput);
        this.repeatPasswordLayout = result.findViewById(R.id.repeatNewPasswordLayout);
        this.repeatPasswordInput = result.findViewById(R.id.repeatNewPasswordInput);

        this.currentPasswordInput.addTextChangedListener(this);
        this.newPasswordInput.addTextChangedListener(this);
        this.repeatPasswordInput.addTextChangedListener(this);

        setSubmitClickListener(this);

        // Must be set before updateSubmitState below, which matches against it.
        passwordPattern = PasswordPatterns.getPattern();

        // The fields are empty at creation, so submit starts out disabled.
        this.updateSubmitState();

        return result;
    }

    private void updateSubmitState() {
        String currentPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String repeatPassword = repeatPasswordInput.getText().toString();
        // matches() requires the whole new password to fit the pattern, not just part of it.
        boolean newPasswordMatchesPattern = passwordPattern.matcher(newPassword).matches();

        // The repeat field only needs to be non-empty here; whether it equals the new password is
        // checked on click.
        setSubmitEnabled(currentPassword.length() > 0 && newPassword.length() > 0 && repeatPassword.length() > 0 && newPasswordMatchesPattern);
    }

    @Override
    protected String getTrackingName() {
        return "profile_password_change";
    }

    @Override
    protected int getSubmitTitleResId() {
        return R.string.Profile_Password;
    }

    @Override
    protected boolean shouldLoadOnCreate() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitButton) {
            String currentPassword = currentPasswordInput.getText().toString();
            String newPassword = newPasswordInput.getText().toString();
            String repeatPassword = repeatPasswordInput.getText().toString();

            if (!newPassword.equals(repeatPassword)) {
                // A mismatch sets an error on the repeat field and sends nothing; the next edit
                // clears the error.
                repeatPasswordLayout.setError(getActivity().getString(R.string.Validation_RepeatError));
            } else {
                // An earlier request that is still running is dropped before a new one starts.
                if (pendingRequest2 != null) {
                    pendingRequest2.dispose();
                }

                // Shows the progress bar and disables submit until one of the callbacks below
                // runs.
                updateLoadingState(true);
                pendingRequest2 = ServiceLocator2.provideProfileInteractor().changePassword(currentPassword, newPassword).subscribe(this::onPasswordChanged, this::onPasswordChangeError);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // beforeTextChanged and afterTextChanged are left empty, so all reaction to edits happens
        // here.
        this.hideMessages();
        this.repeatPasswordLayout.setError(null);
        this.updateSubmitState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);

        if (pendingRequest2 != null) {
            pendingRequest2.dispose();
        }
    }

    private void onPasswordChanged() throws Exception {
        // setLoading(false) hides nothing, so the success message shown first stays visible.
        showSuccessMessage();
        updateLoadingState(false);
    }

    private void onPasswordChangeError(Throwable t) throws Exception {
        updateLoadingState(false);
        showErrorMessage();
    }
}
