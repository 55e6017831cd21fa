package de.quaneza.mobile.appupdate;

import r.b_2;
import r.z.g_2;

public interface VersionApi {

    /**
     * Typed Void, so callers get no body data from this call.
     */
    @g_2("version-management/ks/android/{versionName}")
    b_2<Void> fetchVersion(@r.z.s_2("versionName") String key);

}
