/*
 * Serializable, getter-only data of a document category with a description, language and name;
 * getId returns the field named category.
 */
package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class Category implements Serializable {

    private String description;
    private String category;
    private String language;
    private String name;

    public String getDescription() {
        return description;
    }

    public String getId() { return category; }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
