/*
 * Changes the locally stored PIN on a profile detail screen without loading the profile. The three
 * inputs drive the submit state. On submit, a mismatched repeat entry is flagged; otherwise the
 * current PIN is checked against the PIN store and the new one is saved.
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
import de.quaneza.mobile.di.PreferenceStores;
import de.quaneza.mobile.pin.PinManager;

/**
 * Profile controller for PIN changes.
 */

public class PinChangeController extends ProfileDetailController implements TextWatcher, View.OnClickListener {
    private EditText currentPinInput;
    private EditText newPinInput;
    private TextInputLayout repeatPinLayout;
    private EditText repeatPinInput;

    @Override
    protected View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View result = inflater.inflate(R.layout.profile_pin_controller, container, false);
        this.currentPinInput = result.findViewById(R.id.currentPinInput);
        this.newPinInput = result.findViewById(R.id.newPinInput);
        this.repeatPinLayout = result.findViewById(R.id.repeatNewPinLayout);
        this.repeatPinInput = result.findViewById(R.id.repeatNewPinInput);

        this.currentPinInput.addTextChangedListener(this);
        this.newPinInput.addTextChangedListener(this);
        this.repeatPinInput.addTextChangedListener(this);

        setSubmitClickListener(this);

        this.updateSubmitState();

        return result;
    }

    private void updateSubmitState() {
        String currentPin = currentPinInput.getText().toString();
        String newPin = newPinInput.getText().toString();
        String repeatPin = repeatPinInput.getText().toString();

        // Each field needs at least four characters. With 1234, 5678 and 5679, submit is enabled,
        // and the mismatch is caught only on click.
        setSubmitEnabled(currentPin.length() >= 4 && newPin.length() >= 4 && repeatPin.length() >= 4);
    }

    @Override
    protected int getSubmitTitleResId() {
        return R.string.Profile_Passcode;
    }

    @Override
    protected boolean shouldLoadOnCreate() {
        // No profile request is made; this screen works only on local PIN storage.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitButton) {
            String currentPin = currentPinInput.getText().toString();
            String newPin = newPinInput.getText().toString();
            String repeatPin = repeatPinInput.getText().toString();

            if (!newPin.equals(repeatPin)) {
                // Sets the repeat error and skips changePin; any later edit clears the error
                // through onTextChanged.
                repeatPinLayout.setError(getActivity().getString(R.string.SignIn_PasscodeRepeatError));
            } else {
                this.changePin(currentPin, newPin);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Every edit hides old messages and clears the repeat error before the submit state is
        // recomputed.
        this.hideMessages();
        this.repeatPinLayout.setError(null);
        this.updateSubmitState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Runs synchronously, with no loading state. The current PIN is checked with checkPin and
     * the new one stored with setPin. A wrong current PIN shows only the general error.
     */
    private void changePin(String currentPin, String newPin) {
        PinManager pinManager = PreferenceStores.getPinStore();

        // setPin runs only after checkPin accepts the current PIN.
        if (pinManager.checkPin(currentPin)) {
            pinManager.setPin(newPin);
            showSuccessMessage();
        } else {
            showErrorMessage();
        }
    }

    @Override
    protected String getTrackingName() {
        return null;
    }
}
