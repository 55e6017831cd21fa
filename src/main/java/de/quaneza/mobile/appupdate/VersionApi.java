/*
 * Retrofit HEAD request; its status code answers the check for one version name.
 */
package de.quaneza.mobile.appupdate;

import retrofit2.Call;
import retrofit2.http.HEAD;

public interface VersionApi {

    @HEAD("version-management/ks/android/{versionName}")
    Call<Void> fetchVersion(@retrofit2.http.Path("versionName") String key);

}
