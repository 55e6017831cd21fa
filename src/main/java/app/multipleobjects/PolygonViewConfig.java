/*
 * Static holder of resource ids that cannot be instantiated; the nested classes keep the dimension
 * id apart from the styleable array and its attribute indices.
 */
package app.multipleobjects;

import lib.core.base.res.R;

/**
 * The resources that MultiplePolygonsView styles its polygons with: the same dimension and
 * attributes as the single PolygonView.
 */
public final class PolygonViewConfig {
    private PolygonViewConfig() {
    }

    public static final class Dimens {
        /**
         * A resource id, still to be resolved to pixels.
         */
        public static final int STROKE_WIDTH = R.dimen.polygon_stroke_width;
    }

    public static final class StyleAttrs {
        public static final int[] STYLEABLE = R.styleable.PolygonView;
        /**
         * Each index is a position in STYLEABLE and is only valid on a TypedArray obtained with
         * that array.
         */
        public static final int FILL_COLOR = R.styleable.PolygonView_polygonFillColor;
        public static final int STROKE_COLOR = R.styleable.PolygonView_polygonStrokeColor;
        public static final int FILL_COLOR_OK = R.styleable.PolygonView_polygonFillColorOK;
        public static final int STROKE_COLOR_OK = R.styleable.PolygonView_polygonStrokeColorOK;
        public static final int STROKE_WIDTH = R.styleable.PolygonView_polygonStrokeWidth;
    }
}
