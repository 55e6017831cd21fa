package de.quaneza.mobile.data.transfer;

import androidx.annotation.Keep;

import http.x;

@Keep
public enum  DataType {
    JPEG("image/jpeg"),
    PDF("application/pdf");

    private x mediaType;

    DataType(String mediaTypeString) {
        // Built once per constant when the enum loads. Both types get the suffix, e.g.
        // "application/pdf; charset=utf-8".
        mediaType = x.j(mediaTypeString + "; charset=utf-8");
    }

    public x mediaType() {
        return mediaType;
    }
}
