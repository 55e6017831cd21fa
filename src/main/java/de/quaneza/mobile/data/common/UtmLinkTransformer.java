/*
 * Rewrites the item URLs of a collection of UrlCloneable components, adding UTM query parameters
 * to links that match the web URL pattern and point at the app's base host. apply works in place:
 * it snapshots the input, clears it and re-adds every component in the same order. Each one goes
 * back unchanged or as a clone carrying the new URL, and the same collection is returned cast to
 * T.
 */
package de.quaneza.mobile.data.common;

import androidx.annotation.NonNull;

import de.quaneza.mobile.pin2.AppProperties;
import de.quaneza.mobile.data.util.DebugLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.functions.Function;

import okhttp3.HttpUrl;

public class UtmLinkTransformer<T> implements Function<Collection<UrlCloneable>, T> {
    private final String campaign;
    private final WebUrlValidator urlPatterns;
    private final AppProperties propertyProvider;


    public UtmLinkTransformer(AppProperties propertyProvider,
                              WebUrlValidator urlPatterns, String campaign) {
        this.propertyProvider = propertyProvider;
        this.urlPatterns = urlPatterns;
        this.campaign = campaign;
    }

    /**
     * Appends utm_source from the build flavor, utm_medium from the app version and utm_campaign
     * after any query the URL already has.
     */
    private String appendUtmParams(String url, String campaign) {
        return HttpUrl.parse(url)
                .newBuilder()
                .addQueryParameter("utm_source", propertyProvider.getBuildFlavor())
                .addQueryParameter("utm_medium", propertyProvider.getAppVersion())
                .addQueryParameter("utm_campaign", campaign)
                .toString();
    }

    private boolean isSameHost(@NonNull String urlString)
            throws MalformedURLException {
        URL url = new URL(urlString);
        // Exact, case-sensitive string comparison between the parsed host and getBaseUrl.
        return url.getHost().equals(propertyProvider.getBaseUrl());
    }

    private boolean matchesUrlPattern(String string) {
        return urlPatterns.getWebUrl().matcher(string).matches();
    }

    @Override
    public T apply(Collection<UrlCloneable> components) {
        List<UrlCloneable> updatedComponents = new ArrayList<>(components);
        components.clear();
        for (UrlCloneable component : updatedComponents) {
            String url = component.getItemUrl();
            if (url != null) {
                try {
                    // only links to our own web pages get the utm parameters
                    if (matchesUrlPattern(url) && isSameHost(url)) {
                        component = component.cloneWithUrl(appendUtmParams(url, campaign));
                    }
                } catch (MalformedURLException e) {
                    DebugLog.logException(e);
                } finally {
                    components.add(component);
                }
            } else {
                components.add(component);
            }
        }

        return (T) components;
    }
}
