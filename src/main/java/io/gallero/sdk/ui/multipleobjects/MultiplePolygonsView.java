/*
 * Overlay view that draws the outlines of the polygons found by a multiple-object frame detector,
 * with an optional fill. detectionListener receives each frame result and posts the new polygon
 * list to the UI thread, where setPolygons maps each polygon to view coordinates and rebuilds the
 * fill path. When an update is empty and polygons are on screen, the stroke alpha fades to 0 and
 * the polygons are then cleared. The shared animating flag makes the listener drop frames while an
 * update or fade is under way. Which paints are used depends on the detectionResult field.
 */
package io.gallero.sdk.ui.multipleobjects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import app.constants.LicenseException;
import app.multipleobjects.MultipleObjectsFrameDetector;
import app.multipleobjects.PolygonViewConfig;
import geometry.QuadTransform;
import io.gallero.multipleobjectsscanner.model.Polygon;
import io.gallero.sdk.camera.Result2;
import io.gallero.sdk.core.contourdetector.DetectionResult;
import io.gallero.sdk.ui.PolygonOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiplePolygonsView extends View implements PolygonOverlay {

    private static final int ANIMATION_DURATION_MS = 250;
    /**
     * Wraps Paint's alpha getter and setter so ObjectAnimator can animate a Paint and not a View
     * property.
     */
    private static final Property<Paint, Integer> ALPHA_PROPERTY = Property.of(Paint.class, int.class, "alpha");

    private ObjectAnimator alphaAnimator;

    private Paint fillPaint;
    private Paint fillPaintOK;
    private Paint strokePaint;
    private Paint strokePaintOK;

    /**
     * Each array has 16 floats, four edges of (x1, y1, x2, y2) in view pixels: the layout
     * canvas.drawLines reads, which rebuildPath also walks as a list of points.
     */
    private List<float[]> polygons = new ArrayList<>();
    private QuadTransform polygonMapper;
    private Path path;
    private boolean fillEnabled = false;
    private boolean fillEnabledOK = false;

    public MultipleObjectsFrameDetector.FrameHandler detectionListener = new MultipleObjectsFrameDetector.FrameHandler() {
        @Override
        public boolean onResult(Result2<? extends MultipleObjectsFrameDetector.DetectionResult, ? extends LicenseException> detectionResult) {
            if (detectionResult instanceof Result2.Success) {
                final MultipleObjectsFrameDetector.DetectionResult detection = ((Result2.Success<MultipleObjectsFrameDetector.DetectionResult>) detectionResult).getValue();

                // Skips frames where both the new and the current lists are empty, since nothing
                // would change on screen.
                if (!(detection.getDetectedPolygons().isEmpty() && polygons.isEmpty())) {
                    // Frames arriving while the flag is set are dropped. The flag is only set
                    // inside the posted runnable, so several frames can post before it turns on.
                    if (animating.get()) {
                        return false;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            animating.set(true);
                            setPolygons(detection.getDetectedPolygons());
                        }
                    });


                }


            }

            // Returns false for every result, including failures, which are ignored.
            return false;
        }
    };
    private DetectionResult detectionResult = DetectionResult.ERROR_NOTHING_DETECTED;
    /**
     * Read by the detector callback and written on the UI thread, hence atomic. It is true from a
     * posted update until setPolygons completes or a fade ends or is cancelled.
     */
    public AtomicBoolean animating = new AtomicBoolean(false);

    public MultiplePolygonsView(Context context) {
        super(context);
        init(context, null);
    }

    public MultiplePolygonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Fades only the stroke paint's alpha to 0 over 250 ms and redraws on every frame. The fill is
     * not faded and stays at full strength until the polygons are cleared.
     */
    private void startAlphaAnimation() {
        alphaAnimator = ObjectAnimator.ofInt(strokePaint, ALPHA_PROPERTY, 0);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so this flag stops a cancelled
                // fade from clearing the polygons. setPolygons reads this.polygons right after
                // cancel() to decide whether to start a new fade.
                if (!cancelled) {
                    polygons.clear();
                    path.rewind();
                    invalidate();
                }
                // Cleared on both the end and cancel paths so the listener accepts frames again.
                animating.set(false);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                animating.set(false);
                super.onAnimationCancel(animation);
            }
        });
        alphaAnimator.setDuration(ANIMATION_DURATION_MS);
        alphaAnimator.start();
    }

    /**
     * Both paint sets start as a white stroke and a green fill, but both fill flags start false,
     * so no fill is drawn unless the attributes or setters supply a non-transparent color.
     */
    private void init(Context context, AttributeSet attrs) {
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDimension(PolygonViewConfig.Dimens.STROKE_WIDTH));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.GREEN);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaintOK = new Paint();
        strokePaintOK.setColor(Color.WHITE);
        strokePaintOK.setStyle(Paint.Style.STROKE);
        strokePaintOK.setStrokeWidth(getResources().getDimension(PolygonViewConfig.Dimens.STROKE_WIDTH));
        strokePaintOK.setAntiAlias(true);
        strokePaintOK.setStrokeCap(Paint.Cap.SQUARE);

        fillPaintOK = new Paint();
        fillPaintOK.setColor(Color.GREEN);
        fillPaintOK.setStyle(Paint.Style.FILL);

        polygonMapper = new QuadTransform();

        path = new Path();
        if (attrs != null) {
            readAttributes(context, attrs);
        }
    }

    /**
     * Treats each array as a list of points: one moveTo on the first pair, then lineTo on the
     * other seven pairs, so consecutive edge ends and starts both become vertices. rewind clears
     * the path but keeps its memory for reuse.
     */
    private void rebuildPath() {
        path.rewind();
        for (float[] polygon : polygons) {
            path.moveTo(polygon[0], polygon[1]);
            for (int i = 2; i < polygon.length; i += 2) {
                path.lineTo(polygon[i], polygon[i + 1]);
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes
                = context.obtainStyledAttributes(attrs, PolygonViewConfig.StyleAttrs.STYLEABLE);

        try {
            int fillColor =
                    styledAttributes.getColor(PolygonViewConfig.StyleAttrs.FILL_COLOR, Color.TRANSPARENT);
            // A transparent color, the default, turns the fill off so nothing is drawn, rather
            // than drawing an invisible fill.
            fillEnabled = fillColor != Color.TRANSPARENT;
            fillPaint.setColor(fillColor);
            int strokeColor =
                    styledAttributes.getColor(PolygonViewConfig.StyleAttrs.STROKE_COLOR, Color.WHITE);
            strokePaint.setColor(strokeColor);

            // The OK colors fall back to the normal ones, so a style that sets only the normal
            // colors looks the same in both states.
            int fillColorOK =
                    styledAttributes.getColor(PolygonViewConfig.StyleAttrs.FILL_COLOR_OK, fillColor);
            fillEnabledOK = fillColorOK != Color.TRANSPARENT;
            fillPaintOK.setColor(fillColorOK);
            int strokeColorOK =
                    styledAttributes.getColor(PolygonViewConfig.StyleAttrs.STROKE_COLOR_OK, strokeColor);
            strokePaintOK.setColor(strokeColorOK);

            float strokeWidth = styledAttributes.getDimension(
                    PolygonViewConfig.StyleAttrs.STROKE_WIDTH,
                    getResources().getDimension(PolygonViewConfig.Dimens.STROKE_WIDTH));
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaintOK.setStrokeWidth(strokeWidth);

        } finally {
            // The finally block recycles the TypedArray even when reading an attribute throws.
            styledAttributes.recycle();
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The OK paints and fill flag are used only when detectionResult is OK; otherwise the
        // normal set is used.
        Paint fill = this.detectionResult == DetectionResult.OK ? this.fillPaintOK : this.fillPaint;
        Paint stroke = this.detectionResult == DetectionResult.OK ? this.strokePaintOK : this.strokePaint;
        boolean filled = this.detectionResult == DetectionResult.OK ? this.fillEnabledOK : this.fillEnabled;

        if (!polygons.isEmpty()) {
            if (filled) {
                // The fill goes first so the outlines are drawn on top of it.
                canvas.drawPath(path, fill);
            }
            for (float[] polygon : polygons) {
                canvas.drawLines(polygon, stroke);
            }
        }
    }

    public void setPolygons(List<Polygon> polygons) {
        // Any running fade is cancelled first. Emptying a shown set starts a fresh fade and clears
        // it when the fade ends. An empty set on an empty view takes the else branch.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        if (polygons.isEmpty() && !this.polygons.isEmpty()) {
            animating.set(true);
            startAlphaAnimation();
        } else {
            // Restores full opacity, because a cancelled or finished fade may have left the stroke
            // alpha lowered or at 0.
            strokePaint.setAlpha(255);
            this.polygons.clear();
            for (Polygon polygon : polygons) {
                // Sized for four edges of four floats each, the layout that dispatchDraw and
                // rebuildPath expect.
                float[] polyCoords = new float[16];
                polygonMapper.mapEdgesToFloats(polygon.getPolygonF(), polyCoords);
                this.polygons.add(polyCoords);
                // The path is rebuilt after each addition over every polygon so far, so after the
                // loop it covers the whole list. With both fill flags off it is not rebuilt at
                // all.
                if (fillEnabled || fillEnabledOK) {
                    rebuildPath();
                }
            }
            // Marks the end of a posted update so the listener accepts the next frame.
            animating.set(false);
        }
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the mapper's bounds at the view's current size for later mapEdgesToFloats calls.
        // Polygons already mapped are not mapped again.
        polygonMapper.setBounds(0, 0, w, h);
    }

    public void setFillColor(int color) {
        // Transparent disables the fill. The setters only change the paint and redraw; they do not
        // rebuild the path.
        fillEnabled = (color != Color.TRANSPARENT);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFillColorOK(int color) {
        fillEnabledOK = (color != Color.TRANSPARENT);
        fillPaintOK.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeColorOK(int color) {
        strokePaintOK.setColor(color);
        invalidate();
    }

    /**
     * One width applies to both the normal and the OK stroke.
     */
    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        strokePaintOK.setStrokeWidth(width);
        invalidate();
    }
}
