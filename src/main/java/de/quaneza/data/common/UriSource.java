/*
 * Declares a single getter through which an implementer hands out a Uri.
 */
package de.quaneza.data.common;

import android.net.Uri;

public interface UriSource {
	Uri getUri();
}
