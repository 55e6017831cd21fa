package de.quaneza.mobile.data.util;

import androidx.annotation.Keep;

import java.util.Date;

/**
 * Provides the present date.
 */
@Keep
public interface DateProvider {
    /**
     * An interface, so any implementation can supply the current date.
     */
    Date getDate();
}
