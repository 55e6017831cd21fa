/*
 * Storage contract with two parallel key styles: plain String keys and Android string resource
 * ids, which implementations resolve to text so that both styles can reach the same entry. It
 * stores strings, ints, longs and booleans, and some reads take a caller-supplied default.
 */
package de.quaneza.mobile.data.util;

import androidx.annotation.StringRes;

/**
 * The main storage interface (Shared Preferences)
 */
public interface KeyValueStore {
    void clear();

    void putStringByResource(@StringRes int key, String value);

    boolean getBooleanByResource(@StringRes int key, boolean defaultValue);

    int getIntOrZero(String key);

    /**
     * Overloaded with getString(String); the compiler picks this one when the argument is an int.
     */
    String getString(@StringRes int key);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    boolean containsResourceKey(@StringRes int key);

    String getStringOrDefault(String key, String defaultValue);

    void putIntByResource(@StringRes int key, int value);

    void putLongByResource(@StringRes int key, long value);

    boolean getBoolean(String key, boolean defaultValue);

    boolean containsKey(String key);

    int getInt(@StringRes int key);

    String getString(String key);

    int getIntByResource(@StringRes int key, int defaultValue);

    int getIntValue(String key, int defaultValue);

    void putString(String key, String value);

    void removeKey(String key);

    void remove(@StringRes int key);

    long getLongByResource(@StringRes int key, long defaultValue);

    void putBooleanByResource(@StringRes int key, boolean value);
}
