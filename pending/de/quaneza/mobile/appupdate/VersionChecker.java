package de.quaneza.mobile.appupdate;

import de.quaneza.mobile.cache.ApiConfig;
import de.quaneza.mobile.data.util.KeyValueStore;

import k.c.k0;

import http.b0;

import r.x.a.h_2;

public class VersionChecker {

    private VersionApi versionApi;
    private de.quaneza.mobile.core.Schedulers schedulers;
    private KeyValueStore store;

    public VersionChecker(ApiConfig config,
                          de.quaneza.mobile.core.Schedulers scheduler,
                          KeyValueStore keyValueStore) {

        this.store = keyValueStore;
        this.schedulers = scheduler;

        // Uses a plain client of its own, so these requests carry none of ApiClient's headers.
        this.versionApi = new r.s_2.b_2()
                .c(config.baseUrl())
                .a(h_2.d())
                .j(new b0())
                .f()
                .g(VersionApi.class);
    }

    public k0<Boolean> checkVersion(String versionString) {
        // Only the key's presence counts; confirmed versions are stored with an empty value.
        return k0.s0(store.containsKey(versionString)).u0(success -> {
            if (!success) {
                try {
                    // Only positive results are stored, so an unconfirmed version goes to the
                    // network on every call.
                    success = versionApi.fetchVersion(versionString)
                            .k().g();
                    if (success) {
                        store.putString2(versionString, "");
                    }
                } catch (Exception e) {
                    // a failed check keeps the result reached so far
                }
            }
            return success;
        })
                .o(schedulers.maybeScheduler());
    }

}
