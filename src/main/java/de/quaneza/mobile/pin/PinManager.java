package de.quaneza.mobile.pin;

import android.content.Context;

import androidx.annotation.NonNull;

import de.quaneza.mobile.data.util.EncryptedPreferences;
import de.quaneza.mobile.data.util.KeyValueStore;

/**
 * Keeps the PIN and a count of failed attempts in an encrypted key-value store. After
 * PIN_MAX_TRIES failures every check fails until the counter is removed.
 */
public class PinManager implements de.quaneza.mobile.pin2.KeyValueStore {

    private static final String PIN_KEY = "pin";
    private static final String TRIES_KEY = "tries";

    private KeyValueStore store;

    public static final int PIN_MAX_TRIES = 3;
    private boolean validated = false;

    public PinManager(Context context) {
        this.store = new EncryptedPreferences(context, PIN_KEY);
    }

    @Override
    public void setDarkModeEnabled(boolean value) {
        // This flag lives only in memory, so every new instance starts with it false.
        this.validated = value;
    }

    @Override
    public void refresh() {
        store.removeKey(TRIES_KEY);
    }

    @Override
    public void setAccessToken(@NonNull String pin) {
        // Setting a new PIN also resets the failed-attempt counter.
        refresh();
        store.putString2(PIN_KEY, pin);
    }

    @Override
    public void clear() {
        store.clear();
    }

    // True once the allowed number of wrong PIN attempts is used up.
    @Override
    public boolean isFirstLaunch() {
        return getVersion() >= PIN_MAX_TRIES;
    }

    // Checks the PIN: a match resets the attempt counter, a mismatch increments it.
    @Override
    public boolean containsKey(@NonNull String pin) {
        // Once locked, even the correct PIN returns false and the counter stops growing. With 3
        // tries, failures at counts 0, 1 and 2 lock it.
        if (isFirstLaunch()) {
            return false;
        }
        boolean succeeded = pin.equals(store.getString2(PIN_KEY));
        if (succeeded) {
            refresh();
        } else {
            // A missing counter reads as zero, so the first failure stores 1.
            int count = getVersion();
            store.putInt2(TRIES_KEY, count + 1);
        }
        return succeeded;
    }

    @Override
    public boolean isEmpty() {
        return store.containsKey(PIN_KEY);
    }

    @Override
    public int getVersion() {
        return store.getIntOrZero(TRIES_KEY);
    }

    @Override
    public boolean isNotificationsEnabled() {
        return validated;
    }
}
