/*
 * Keeps the PIN and a count of failed checks in an EncryptedPreferences store named "pin".
 * checkPin refuses outright once three failures have built up, adds one to the count on each
 * mismatch and resets it on a match. Setting a new PIN or clearing the store also resets the
 * count. The validated flag lives only in this instance and is not written to the store.
 */
package de.quaneza.mobile.pin;

import android.content.Context;

import androidx.annotation.NonNull;

import de.quaneza.mobile.data.util.EncryptedPreferences;
import de.quaneza.mobile.data.util.KeyValueStore;

public class PinManager implements de.quaneza.mobile.pin2.PinStore {

    private static final String PIN_KEY = "pin";
    private static final String TRIES_KEY = "tries";

    private KeyValueStore store;

    /**
     * For example, after three wrong checks the count is 3, so isLocked is true and checkPin
     * returns false even for the right PIN until resetTries, setPin or clear runs.
     */
    public static final int PIN_MAX_TRIES = 3;
    /**
     * Held only in memory, so a new instance starts as not validated.
     */
    private boolean validated = false;

    public PinManager(Context context) {
        this.store = new EncryptedPreferences(context, PIN_KEY);
    }

    @Override
    public void setValidated(boolean value) {
        this.validated = value;
    }

    @Override
    public void resetTries() {
        store.removeKey(TRIES_KEY);
    }

    @Override
    public void setPin(@NonNull String pin) {
        resetTries();
        store.putString(PIN_KEY, pin);
    }

    @Override
    public void clear() {
        store.clear();
    }

    // True once the allowed number of wrong PIN attempts is used up.
    @Override
    public boolean isLocked() {
        return getTries() >= PIN_MAX_TRIES;
    }

    // Checks the PIN: a match resets the attempt counter, a mismatch increments it.
    @Override
    public boolean checkPin(@NonNull String pin) {
        if (isLocked()) {
            return false;
        }
        boolean succeeded = pin.equals(store.getString(PIN_KEY));
        if (succeeded) {
            resetTries();
        } else {
            int count = getTries();
            store.putInt(TRIES_KEY, count + 1);
        }
        return succeeded;
    }

    @Override
    public boolean hasPin() {
        return store.containsKey(PIN_KEY);
    }

    @Override
    public int getTries() {
        // A missing key reads as zero, which is why removing the key is enough to reset the
        // counter.
        return store.getIntOrZero(TRIES_KEY);
    }

    @Override
    public boolean isValidated() {
        return validated;
    }
}
