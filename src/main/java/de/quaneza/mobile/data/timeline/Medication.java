/*
 * Link and title pair for a timeline medication entry; no code here assigns either field, so the
 * getters return null unless something sets them from outside.
 */
package de.quaneza.mobile.data.timeline;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class Medication implements Serializable {
    private String link;
    private String title;

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}
