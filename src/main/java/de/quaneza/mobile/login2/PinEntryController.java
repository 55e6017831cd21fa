/*
 * First step of choosing a PIN. Title and error text come from overridable hooks, so
 * PinRepeatController reuses this screen with its own texts and submit rule. Any edit hides the
 * error, and the keyboard action either shows the error for a short entry or calls submitPin.
 * Under a SignInController parent the PIN goes to submitPinConfirmation; otherwise a
 * PinRepeatController carrying the PIN is pushed with slide transitions.
 */
package de.quaneza.mobile.login2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

import de.quaneza.mobile.R;
import de.quaneza.mobile.main.SignInController;
import de.quaneza.mobile.support.SlideTransition;

import java.io.Serializable;

public class PinEntryController extends Controller implements TextWatcher, TextView.OnEditorActionListener {

  /**
   * Minimum length only: at the keyboard action "123" shows the error, while "1234" and "12345"
   * are both submitted.
   */
  private static final int PIN_LENGTH = 4;

  private TextView titleView;
  private EditText pinInput;
  private TextView errorView;

  public PinEntryController() { }

  public PinEntryController(@Nullable Bundle args) {
    super(args);
  }

  /**
   * Clears the field on every attach, so coming back from the repeat screen starts with an empty
   * entry.
   */
  @Override
  protected void onAttach(@NonNull View view) {
    pinInput.setText("");
  }

  /**
   * Returning true consumes back, so the user cannot leave this step with the back key.
   */
  @Override
  public boolean handleBack() {
    return true;
  }

  @NonNull
  @Override
  protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
    View view = inflater.inflate(R.layout.login_pin_controller, container, false);

    titleView = view.findViewById(R.id.title);
    pinInput = view.findViewById(R.id.codeInput);
    errorView = view.findViewById(R.id.errorMessage);

    // Set in onCreateView through overridable methods so a subclass's title and error text appear.
    titleView.setText(getTitleRes());
    pinInput.addTextChangedListener(this);
    pinInput.setOnEditorActionListener(this);
    errorView.setText(getErrorMessage());
    return view;
  }

  @Override
  public void afterTextChanged(Editable s) {  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

  /**
   * INVISIBLE rather than GONE keeps the error's space, so the layout does not jump while typing.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    errorView.setVisibility(View.INVISIBLE);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    String pin = pinInput.getText().toString();
    if (pin.length() < PIN_LENGTH) {
      showError();
    } else {
      submitPin(pin);
    }
    return true;
  }

  /**
   * The cast holds only under a SignInController parent; submitPin checks the parent type before
   * calling this.
   */
  private SignInController getHost() {
    return (SignInController) getParentController();
  }

  @StringRes
  protected int getTitleRes() {
    return R.string.SignIn_PasscodeSetTitle;
  }

  protected String getErrorMessage() {
    // Needs an attached activity; the message is formatted with the minimum length.
    return getActivity().getString(R.string.SignIn_PasscodeError, PIN_LENGTH);
  }

  protected void submitPin(String pin) {
    if (getParentController() instanceof SignInController) {
      getHost().submitPinConfirmation(pin);
    } else {
      PinEntryController nextController = new PinRepeatController(pin);
      // Tagged with the class name so the router can find the repeat screen by tag.
      RouterTransaction nextTransaction = RouterTransaction.with(nextController)
        .tag(PinRepeatController.class.getSimpleName())
        .pushChangeHandler(new SlideTransition())
        .popChangeHandler(new SlideTransition());
      getRouter().pushController(nextTransaction);
    }
  }

  protected void showError() {
    errorView.setVisibility(View.VISIBLE);
  }

  /**
   * Implemented by the activity that PinRepeatController notifies after saving a confirmed PIN.
   */
  public interface PinConfirmListener extends Serializable {
    void onPinConfirmed();
  }

}
