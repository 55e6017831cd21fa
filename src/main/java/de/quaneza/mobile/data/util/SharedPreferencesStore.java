/*
 * Implements KeyValueStore over one private SharedPreferences file. Resource-keyed methods resolve
 * the id to text with context.getString on every call, then delegate to the String-keyed methods
 * or to the preferences directly, so both key styles share entries. Every write opens an editor
 * and calls commit(), which writes synchronously and blocks the calling thread; the
 * ApplySharedPref lint suppression matches this.
 */
package de.quaneza.mobile.data.util;

import android.annotation.SuppressLint;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

@SuppressLint("ApplySharedPref")
public class SharedPreferencesStore implements KeyValueStore {
    private SharedPreferences preferences;
    protected Context context;

    public SharedPreferencesStore(Context context, int resourceKey) {
        // Resolves the preferences file name from a string resource, then continues in the String
        // constructor.
        this(context, context.getString(resourceKey));
    }

    public SharedPreferencesStore(Context context, String preferencesName) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app's own uid.
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private String getResourceKey(@StringRes int resource) {
        return context.getString(resource);
    }

    @Override
    public String getString(String key) {
        // Returns null when the key is absent.
        return getStringOrDefault(key, null);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void removeKey(String key) {
        preferences.edit().remove(key).commit();
    }

    @Override
    public void clear() {
        // Removes every entry in this preferences file, whichever key style wrote it.
        preferences.edit().clear().commit();
    }

    @Override
    public int getIntByResource(@StringRes int key, int defaultValue) {
        return getIntValue(getResourceKey(key), defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public boolean containsKey(String system) {
        return preferences.contains(system);
    }

    @Override
    public int getIntValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public int getInt(@StringRes int key) {
        // For example, a resource key that was never set returns 0 through getIntOrZero.
        return getIntOrZero(getResourceKey(key));
    }

    @Override
    @Nullable
    public String getString(@StringRes int key) {
        // Resolves the resource, then calls getString(String), so an absent entry yields null.
        return getString(getResourceKey(key));
    }

    @Override
    public void putIntByResource(@StringRes int key, int value) {
        putInt(getResourceKey(key), value);
    }

    @Override
    public void putLongByResource(int key, long value) {
        // Writes the long directly because the interface offers no String-keyed long put to
        // delegate to.
        preferences.edit().putLong(getResourceKey(key), value).commit();
    }

    @Override
    public int getIntOrZero(String system) {
        // An absent key yields 0; a key that holds a non-int value makes SharedPreferences throw
        // ClassCastException.
        return getIntValue(system, 0);
    }

    @Override
    public long getLongByResource(int key, long defaultValue) {
        // Reads the long directly, for the same reason as putLongByResource, and returns
        // defaultValue when the key is absent.
        return preferences.getLong(getResourceKey(key), defaultValue);
    }

    @Override
    public void putBooleanByResource(@StringRes int key, boolean value) {
        putBoolean(getResourceKey(key), value);
    }

    @Override
    public void putBoolean(String prop, boolean value) {
        preferences.edit().putBoolean(prop, value).commit();
    }

    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    @Override
    public boolean containsResourceKey(@StringRes int key) {
        return containsKey(getResourceKey(key));
    }

    @Override
    public boolean getBooleanByResource(@StringRes int key, boolean defaultValue) {
        return getBoolean(getResourceKey(key), defaultValue);
    }

    @Override
    public void putStringByResource(@StringRes int key, String value) {
        putString(getResourceKey(key), value);
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void remove(@StringRes int key) {
        // Resolves the resource id to its key text and removes that single entry through
        // removeKey.
        removeKey(getResourceKey(key));
    }
}
