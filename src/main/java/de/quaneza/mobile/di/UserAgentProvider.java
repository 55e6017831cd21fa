/*
 * Builds one user-agent string when the object is created and serves it, with the endpoint passed
 * in, through the ApiConfig getters. The string combines the app label, version name and package
 * name from the package manager with a fixed build number and the device maker, model and Android
 * release.
 */
package de.quaneza.mobile.di;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import de.quaneza.mobile.cache.ApiConfig;

import java.util.Locale;

public class UserAgentProvider implements ApiConfig {

  private static final String USER_AGENT_FORMAT = "%s/%s (%s; build:%d; %s %s; Android %s) OkHttp/3";

  private String endpoint;
  private String userAgent;

  public UserAgentProvider(Context context, String endpoint) {
    this.endpoint = endpoint;

    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    // Locale.ENGLISH keeps the %d formatting the same on every device locale, and the build field
    // is the literal 2129 rather than anything read from the package.
    this.userAgent = String.format(Locale.ENGLISH, USER_AGENT_FORMAT,
        appName, pInfo.versionName, pInfo.packageName, 2129,
        Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
  }

  @Override
  public String baseUrl() {
    return endpoint;
  }

  @Override
  public String userAgent() {
    return userAgent;
  }

}
