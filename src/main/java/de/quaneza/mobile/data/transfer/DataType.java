/*
 * Maps each supported upload format to the OkHttp media type that is sent as the request body's
 * content type.
 */
package de.quaneza.mobile.data.transfer;

import androidx.annotation.Keep;

import okhttp3.MediaType;

@Keep
public enum  DataType {
    JPEG("image/jpeg"),
    PDF("application/pdf");

    private MediaType mediaType;

    DataType(String mediaTypeString) {
        // Parsed once per constant; for example, JPEG becomes image/jpeg; charset=utf-8.
        mediaType = MediaType.parse(mediaTypeString + "; charset=utf-8");
    }

    public MediaType mediaType() {
        return mediaType;
    }
}
