/*
 * Declares a callback receiving a license status and a feature, annotated for main-thread calls.
 */
package io.gallero.sap;

import androidx.annotation.MainThread;

public interface LicenseErrorListener {
  @MainThread
  void onLicenseError(LicenseStatus licenseStatus, SdkFeature sdkFeature);
}
