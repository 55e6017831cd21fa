/*
 * Second PIN step: the first PIN travels in the arguments bundle under "check_pin", so the Bundle
 * constructor restores it when the controller is recreated. A matching entry hides the keyboard
 * and then either goes to the SignInController parent or is saved to the PIN store, with a
 * PinConfirmListener activity told afterwards. A mismatch shows the error.
 */
package de.quaneza.mobile.login2;

import android.os.Bundle;

import androidx.annotation.Nullable;

import de.quaneza.mobile.R;
import de.quaneza.mobile.di.PreferenceStores;
import de.quaneza.mobile.main.SignInController;
import de.quaneza.mobile.support.BundleBuilder;
import de.quaneza.mobile.support.KeyboardUtils;

public class PinRepeatController extends PinEntryController {

  private static final String CHECK_PIN_KEY = "check_pin";

  private String firstPin;

  public PinRepeatController(String firstPin) {
    this(new BundleBuilder(new Bundle())
      .putString(CHECK_PIN_KEY, firstPin)
      .getBundle());
  }

  /**
   * Used for restore as well as by the String constructor; reads the first PIN back from the
   * arguments.
   */
  public PinRepeatController(@Nullable Bundle args) {
    super(args);
    this.firstPin = args.getString(CHECK_PIN_KEY);
  }

  /**
   * Returning false lets the router handle back, returning to the entry screen, whose onAttach
   * clears the field.
   */
  @Override
  public boolean handleBack() {
    return false;
  }

  @Override
  protected int getTitleRes() {
    return R.string.SignIn_PasscodeRepeatTitle;
  }

  @Override
  protected String getErrorMessage() {
    return getActivity().getString(R.string.SignIn_PasscodeRepeatError);
  }

  @Override
  protected void submitPin(String pin) {
    if (pin.equals(firstPin)) {
      KeyboardUtils.hideKeyboard(getView());
      if (getParentController() instanceof SignInController) {
        getHost().submitPin(firstPin);
      } else {
        PreferenceStores.getPinStore().setPin(pin);
        if (getActivity() instanceof PinConfirmListener) {
          ((PinConfirmListener) getActivity()).onPinConfirmed();
        }
      }
    } else {
      showError();
    }
  }

  private SignInController getHost() {
    return (SignInController) getParentController();
  }

}
