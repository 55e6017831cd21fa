package io.gallero.sap;

import androidx.annotation.j0;

/**
 * Passed to SapManager.setLicenceErrorHandler, which wraps it in the handler registered natively.
 */
public interface LicenseErrorListener {
  @j0
  void onLicenseError(LicenseStatus licenseStatus, SdkFeature sdkFeature);
}
