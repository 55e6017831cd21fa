/*
 * Builds one Retrofit instance per config that turns gateway interfaces into calls on an OkHttp
 * client with 30-second timeouts, a pinned certificate and fixed request headers. The constructor
 * stores the config before building the client because the client reads the user agent from it. A
 * static interceptor slot lets non-release builds attach one more network interceptor, and that
 * slot is read only when a client is built.
 */
package de.quaneza.mobile.cache;

import android.os.Build;
import android.os.LocaleList;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Interceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.data.util.GsonProvider;

public class ApiClient {

    private ApiConfig config;
    private static final int TIMEOUT_SECONDS = 30;
    private Retrofit retrofit;

    /**
     * Interceptor added to every client outside release builds.
     */
    public static AtomicReference<Interceptor> sharedInterceptor = new AtomicReference<>();

    public ApiClient(ApiConfig apiConfig) {
        this.config = apiConfig;
        Gson gson = GsonProvider.INSTANCE.createGson();
        retrofit = new Retrofit.Builder()
                .baseUrl(apiConfig.baseUrl())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(this.buildClient())
                .build();
    }

    /**
     * From API 24 on this gives a comma-joined list of the user's locales, for example
     * "de-DE,en-US"; on older versions it gives only the default locale, for example "de-DE".
     */
    private String languageTag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().toLanguageTags();
        }
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Each header call replaces any value the request already carries under that name, so these
     * values override ones set by gateway methods.
     */
    private Response addHeaders(String userAgent, Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request()
                .newBuilder()
                .header("user-agent", userAgent)
                .header("Accept-Language", languageTag())
                .header("X-ON-APP-TYPE", "android")
                .build());
    }

    public <T> T create(Class<T> gateway) {
        return retrofit.create(gateway);
    }

    public OkHttpClient buildClient() {
        return this.clientBuilder(config.userAgent()).build();
    }

    protected OkHttpClient.Builder clientBuilder(String userAgent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .certificatePinner(new okhttp3.CertificatePinner.Builder().add("*.backend.example", "sha256/KLTe1VwshKW/WMfJkbwKz9Q2LGSuTmu7EUOh+nNE+dc=").build())
                .addNetworkInterceptor(chain -> this.addHeaders(userAgent, chain));
        // Read at build time, so an interceptor set later only reaches clients built after it.
        Interceptor interceptor = sharedInterceptor.get();
        if(!DebugLog.isReleaseBuild() && interceptor != null) {
            builder.addNetworkInterceptor(interceptor);
        }
        return builder;
    }

    public ApiConfig getConfig() {
        return config;
    }
}
