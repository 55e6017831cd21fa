package io.gallero.sap;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.util.Date;

@SuppressWarnings({"unused", "unchecked", "WeakerAccess"})
public class SapManager {

  // Built without a listener, so install() has a handler to register even if
  // setLicenceErrorHandler is never called.
  @NonNull
  private SDKLicenseErrorHandler handler =
      new SDKLicenseErrorHandler(null);

  private void handleLicenceStatusError(LicenseStatus licenseStatus, SdkFeature sdkFeature) {
    handler.handle(licenseStatus.getCode(), sdkFeature.getCode());
  }

  // An invalid license fails every feature, NoSdkFeature included. enabled() is consulted only for
  // a valid license and a feature other than NoSdkFeature.
  private boolean isFeatureActive(SdkFeature feature, LicenseInfo licenseInfo) {
    return licenseInfo.isValid()
        && (feature == SdkFeature.NoSdkFeature || enabled(feature.getCode()));
  }

  /**
   * Checks whether the license is valid and the given feature is enabled. If not, the license
   * error handler is called.
   *
   * @return true if the feature is active.
   */
  public Boolean checkLicenseStatus(SdkFeature sdkFeature) {
    // Read once, so the handler receives the same status the decision was based on.
    LicenseInfo licenseStatus = getLicenseStatus();
    final boolean featureActive = isFeatureActive(sdkFeature, licenseStatus);
    if (!featureActive) {
      handleLicenceStatusError(licenseStatus.getStatus(), sdkFeature);
    }
    return featureActive;
  }

  /**
   * Checks whether the license is valid and the given feature is enabled, without calling the
   * license error handler.
   *
   * @param sdkFeature is the feature to check.
   * @return true if the feature is active.
   */
  public boolean checkLicenseStatusSilently(SdkFeature sdkFeature) {
    return isFeatureActive(sdkFeature, getLicenseStatus());
  }

  /**
   * Returns the current license status. The expiration date is only set for okay or trial
   * licenses with a known expiration.
   *
   * @return LicenseInfo object, which contains the license status and expiration date.
   */
  public LicenseInfo getLicenseStatus() {
    int statusCode = getStatusOfLicense();
    long expirationDateSec = getLicenseExpiration();

    LicenseStatus status = LicenseStatus.fromCode(statusCode);
    Date date = null;
    if ((status == LicenseStatus.StatusOkay || status == LicenseStatus.StatusTrial)
        && expirationDateSec != 0) {
      // Native expiration is in seconds; 86400 becomes 86,400,000 ms. Zero means no expiration and
      // leaves the date null, as do statuses other than okay and trial.
      date = new Date(expirationDateSec * 1000L);
    }
    return new LicenseInfo(status, date);
  }

  /**
   * Installs the given license, if any, and registers the license failure handler.
   *
   * @param context is the context passed to the native installation.
   * @param license is the license to be passed to the sdk.
   */
  public void install(Context context, String license) {
    // A null or empty license skips installation, but the failure handler is still registered.
    if (!TextUtils.isEmpty(license)) {
      // The native side receives a NUL-terminated byte string. Characters outside ASCII become '?'
      // rather than causing an error.
      license += '\0';
      install(context, license.getBytes(Charset.forName("ASCII")));
    }
    setLicenseFailureHandler(handler);
  }

  public boolean isLicenseActive() {
    return active();
  }

  /**
   * Replaces the license error handler with one that forwards to the given listener.
   *
   * @param errorHandlerFunction is the listener called on license errors.
   */
  public void setLicenceErrorHandler(final LicenseErrorListener errorHandlerFunction) {
    handler = new SDKLicenseErrorHandler(errorHandlerFunction);
    // Registered again so the native side is handed the new handler, not only this field.
    setLicenseFailureHandler(handler);
  }

  // native methods
  private native boolean active();

  private native boolean enabled(int objectCode);

  private native long getLicenseExpiration();

  private native int getStatusOfLicense();

  private native void install(Object context, byte[] activation);

  // Registers the handler that is called when the license check fails.
  private native void setLicenseFailureHandler(SDKLicenseErrorHandler eventHandler);
}
