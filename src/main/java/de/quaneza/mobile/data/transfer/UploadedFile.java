/*
 * Carries the uuid that FileUploader collects after each successful page upload.
 */
package de.quaneza.mobile.data.transfer;

import androidx.annotation.Keep;

@Keep
public class UploadedFile {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
