/*
 * Each put method writes into the one wrapped bundle and returns the same builder, so calls chain.
 * getBundle and build return that same bundle object, so puts made after either call still change
 * a bundle already handed out.
 */
package de.quaneza.mobile.support;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fills a {@link Bundle} in one chain of puts; {@link #getBundle()} (or {@link #build()}) gives the bundle.
 */
public class BundleBuilder {

    /**
     * The single bundle that every put writes into; it is never replaced.
     */
    private final Bundle bundle;

    public BundleBuilder() {
        // Starts from an empty bundle.
        this(new Bundle());
    }

    public BundleBuilder(@NonNull Bundle bundle) {
        // The caller's bundle is used as it is, so puts add to it and overwrite any keys it
        // already holds.
        this.bundle = bundle;
    }

    public BundleBuilder putString(String key, @Nullable String value) {
        // A bundle keeps one value per key: a later put with the same key replaces the earlier
        // one, even one of another type.
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putLong(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putSerializable(String key, @Nullable Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public BundleBuilder putParcelable(String key, @Nullable Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public BundleBuilder putParcelableArrayList(String key, @Nullable ArrayList<? extends Parcelable> value) {
        bundle.putParcelableArrayList(key, value);
        return this;
    }

    public BundleBuilder putBundle(String key, @Nullable Bundle value) {
        bundle.putBundle(key, value);
        return this;
    }

    @NonNull
    public Bundle getBundle() {
        // Same object as build(); calling either twice gives the same bundle.
        return bundle;
    }

    @NonNull
    public Bundle build() {
        return bundle;
    }
}
