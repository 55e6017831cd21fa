// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, no registry serves it): the image view that
// GalleryPreviewFragment shows an imported page in, here a plain ImageView that fits the image.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
