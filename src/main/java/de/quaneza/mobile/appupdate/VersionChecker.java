/*
 * Checks a version name with the server and remembers names it accepts in a key-value store. The
 * store is read first, and the HEAD request is sent synchronously inside the Single only when the
 * name is missing. Threading for that request comes from the injected schedulers.
 */
package de.quaneza.mobile.appupdate;

import de.quaneza.mobile.cache.ApiConfig;
import de.quaneza.mobile.data.util.KeyValueStore;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class VersionChecker {

    private VersionApi versionApi;
    private de.quaneza.mobile.core.Schedulers schedulers;
    private KeyValueStore store;

    public VersionChecker(ApiConfig config,
                          de.quaneza.mobile.core.Schedulers scheduler,
                          KeyValueStore keyValueStore) {

        this.store = keyValueStore;
        this.schedulers = scheduler;

        this.versionApi = new retrofit2.Retrofit.Builder()
                .baseUrl(config.baseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(new OkHttpClient())
                .build()
                .create(VersionApi.class);
    }

    public Single<Boolean> checkVersion(String versionString) {
        // containsKey runs at once on the caller's thread when checkVersion is called; only the
        // map body runs on the threads set by applySingle.
        return Single.just(store.containsKey(versionString)).map(success -> {
            if (!success) {
                try {
                    success = versionApi.fetchVersion(versionString)
                            .execute().isSuccessful();
                    if (success) {
                        // Only the key matters. For example, "2.1.0" answering 200 is stored and
                        // not requested again, while a 404 stores nothing and is asked again next
                        // time.
                        store.putString(versionString, "");
                    }
                } catch (Exception e) {
                    // a failed check keeps the result reached so far
                }
            }
            return success;
        })
                .compose(schedulers.applySingle());
    }

}
