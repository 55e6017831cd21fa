package de.quaneza.mobile.cache;

import android.os.Build;
import android.os.LocaleList;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import http.b0;
import http.f0;
import http.w;

import r.s_2;
import r.y.a.a_2;

import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.data.util.GsonProvider;

public class ApiClient {

    private ApiConfig config;
    private static final int TIMEOUT_SECONDS = 30;
    private s_2 retrofit;

    /**
     * Interceptor added to every client outside release builds.
     */
    public static AtomicReference<w> sharedInterceptor = new AtomicReference<>();

    /**
     * buildClient runs here, so the user agent and sharedInterceptor are read once per ApiClient.
     */
    public ApiClient(ApiConfig apiConfig) {
        this.config = apiConfig;
        Gson gson = GsonProvider.INSTANCE.createGson();
        retrofit = new s_2.b_2()
                .c(apiConfig.baseUrl())
                .a(r.x.a.h_2.d())
                .b(a_2.g(gson))
                .j(this.buildClient())
                .f();
    }

    private String languageTag() {
        // On API 24 and later every user locale is sent, e.g. "de-DE,en-US"; earlier releases send
        // only the default one, e.g. "de-DE".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().toLanguageTags();
        }
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Called for each request, so a locale change shows up without rebuilding the client.
     */
    private f0 addHeaders(String userAgent, w.a_2 chain) throws IOException {
        f0 originalResponse = chain.c(chain.E()
                .n()
                .n("user-agent", userAgent)
                .n("Accept-Language", languageTag())
                .n("X-ON-APP-TYPE", "android")
                .b());
        return originalResponse;
    }

    public <T> T create(Class<T> gateway) {
        return retrofit.g(gateway);
    }

    public b0 buildClient() {
        return this.clientBuilder(config.userAgent()).f();
    }

    protected b0.a_2 clientBuilder(String userAgent) {
        // All three timeout settings use TIMEOUT_SECONDS, i.e. 30 seconds.
        b0.a_2 builder = new b0.a_2()
                .k(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .j0(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .R0(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .j(new o.g_2.a_2().a("*.backend.example", "sha256/KLTe1VwshKW/WMfJkbwKz9Q2LGSuTmu7EUOh+nNE+dc=").b())
                .d(chain -> this.addHeaders(userAgent, chain));
        // Read when the builder is made; a value set after an ApiClient is constructed does not
        // reach that client.
        w interceptor = sharedInterceptor.get();
        if(!DebugLog.isReleaseBuild() && interceptor != null) {
            builder.d(interceptor);
        }
        return builder;
    }

    public ApiConfig getConfig() {
        return config;
    }
}
