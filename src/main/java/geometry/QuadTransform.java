/*
 * Maps quad corners and detected lines from coordinates where 0 and 1 span a target rectangle into
 * that rectangle's pixels, and offers small 2D helpers for the quad's edges. Callers first set the
 * target with setBounds (or only its size with setScale), and optionally call setRotation. The
 * mapping methods then rotate points about (0.5, 0.5) with the shared Matrix, scale them by width
 * and height, and offset them by left and top. Both float-array mapping methods share one
 * eight-float buffer, so one instance should serve one thread.
 */
package geometry;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import io.gallero.sdk.core.contourdetector.Line2D;

import java.util.ArrayList;
import java.util.List;

public class QuadTransform {

    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Holds up to four x,y pairs for the Matrix. A fifth input point throws
     * ArrayIndexOutOfBoundsException.
     */
    private float[] pointBuffer = new float[4 * 2];

    private Matrix transform = new Matrix();
    /**
     * Width and height of the target in pixels. Both stay zero until setBounds or setScale runs,
     * so any earlier mapping collapses every point onto (left, top).
     */
    private int scaleX = 0;
    private int scaleY = 0;
    private int rotation = 0;


    /**
     * Scales only, with no rotation or offset: dst[i] becomes (src[i].x * scaleX, src[i].y *
     * scaleY), written into dst's existing PointFs. The loop runs over dst, so src needs at least
     * that many entries.
     */
    public void applyScale(List<PointF> src, List<PointF> dst) {
        for (int i = 0; i < dst.size(); i++) {
            PointF sp = src.get(i);
            PointF dp = dst.get(i);
            dp.x = sp.x * scaleX;
            dp.y = sp.y * scaleY;
        }
    }

    /**
     * Inverse of applyScale, written into dst. The loop runs over src, and the method returns
     * without changes only when both factors are zero or negative.
     */
    public void revertScale(List<PointF> src, List<PointF> dst) {
        if (scaleX <= 0 && scaleY <= 0) return;
        for (int i = 0; i < src.size(); i++) {
            PointF dp = dst.get(i);
            PointF sp = src.get(i);
            dp.x = sp.x / scaleX;
            dp.y = sp.y / scaleY;
        }
    }

    /**
     * Writes one segment per corner as x0, y0, x1, y1, the layout Canvas.drawLines takes, joining
     * corner i to corner i + 1. dst therefore needs four floats per point.
     */
    public void mapEdgesToFloats(List<PointF> src, float[] dst) {
        for (int i = 0; i < src.size(); i++) {
            pointBuffer[i * 2] = src.get(i).x;
            pointBuffer[i * 2 + 1] = src.get(i).y;
        }

        // The rotation pivots on (0.5, 0.5), so the rectangle's centre stays fixed whatever the
        // angle.
        transform.mapPoints(pointBuffer);

        for (int i = 0; i < src.size(); i++) {
            dst[i * 4] = left + scaleX * pointBuffer[i * 2];
            dst[i * 4 + 1] = top + scaleY * pointBuffer[i * 2 + 1];
            // The modulo closes the quad: for i = 3 the end reads pointBuffer[8 % 8] and
            // pointBuffer[9 % 8], which is the first corner.
            dst[i * 4 + 2] = left + scaleX * pointBuffer[(i * 2 + 2) % 8];
            dst[i * 4 + 3] = top + scaleY * pointBuffer[(i * 2 + 3) % 8];
        }
    }

    /**
     * Same rotate, scale and offset steps as mapEdgesToFloats, but it writes plain x, y pairs.
     * Example: bounds (10, 20, 110, 220) with no rotation map (0.5, 0.25) to (10 + 100 * 0.5, 20 +
     * 200 * 0.25) = (60, 70).
     */
    public void mapPointsToFloats(List<PointF> src, float[] dst) {
        for (int i = 0; i < src.size(); i++) {
            pointBuffer[i * 2] = src.get(i).x;
            pointBuffer[i * 2 + 1] = src.get(i).y;
        }

        transform.mapPoints(pointBuffer);

        for (int i = 0; i < src.size(); i++) {
            dst[i * 2] = left + scaleX * pointBuffer[i * 2];
            dst[i * 2 + 1] = top + scaleY * pointBuffer[i * 2 + 1];
        }
    }

    /**
     * Reads corners as A, B, C, D at indices 0 to 3, and each checked extent must be strictly
     * above MIN_SIDE_PX. With A(0,0), B(35,0) fails the A-B check and B(36,0) passes it. An empty
     * list gives false, and a non-empty list must hold four points.
     */
    public static boolean hasValidSides(List<Point> corners) {
        return !corners.isEmpty() &&
                Math.abs(corners.get(1).x - corners.get(0).x) > MIN_SIDE_PX && // A-B
                Math.abs(corners.get(2).x - corners.get(3).x) > MIN_SIDE_PX && // C-D
                Math.abs(corners.get(3).y - corners.get(0).y) > MIN_SIDE_PX && // D-A
                Math.abs(corners.get(2).y - corners.get(1).y) > MIN_SIDE_PX;   // B-C
    }

    /**
     * Applies offset and scale but no rotation, changing each Line2D in place. The returned list
     * is new but holds the same line objects.
     */
    public List<Line2D> transformLines(List<Line2D> lines) {
        final List<Line2D> transformed = new ArrayList<>();
        for (Line2D line : lines) {
            line.start.x = left + scaleX * line.start.x;
            line.start.y = top + scaleY * line.start.y;
            line.end.x = left + scaleX * line.end.x;
            line.end.y = top + scaleY * line.end.y;
            transformed.add(line);
        }
        return transformed;
    }

    public void setScale(int w, int h) {
        this.scaleX = w;
        this.scaleY = h;
    }

    /**
     * Stores the rectangle and derives the scale from its width and height, overwriting any values
     * set by setScale.
     */
    public void setBounds(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
        this.scaleX = right - left;
        this.scaleY = bottom - top;
    }

    /**
     * Skips the rebuild when the angle is unchanged; setRotate replaces the whole matrix. At 90
     * degrees the corner (0, 0) maps to (1, 0).
     */
    public void setRotation(int degrees) {
        if (this.rotation == degrees) return;
        rotation = degrees;
        transform.setRotate(rotation, 0.5f, 0.5f);
    }

    public static class QuadCorners {
        public PointF start;
        public PointF end;
        public PointF third;
        public PointF fourth;
        public boolean valid = false;

        public float sideA;
        public float sideB;

        public Line lineA = new Line();
        public Line lineB = new Line();
        public Line lineC = new Line();

        /**
         * Adds 90 to the start-to-end direction from atan2, so the result lies in (-90, 270]. With
         * start (0, 0), end (1, 0) gives 90 and end (0, 1) gives 180.
         */
        public float computeAngle() {
            return (float) (90.0 + Math.toDegrees(Math.atan2(end.y - start.y, end.x - start.x)));
        }

        /**
         * Reused result object: each call overwrites the point handed out by the previous call.
         */
        private PointF midpoint = new PointF();
        public PointF computeMidpoint() {
            midpoint.x = (start.x + end.x) / 2;
            midpoint.y = (start.y + end.y) / 2;
            return midpoint;
        }

        /**
         * A tie, including a zero-length segment, counts as not horizontal.
         */
        public boolean isHorizontal() {
            return Math.abs(end.x - start.x) > Math.abs(end.y - start.y);
        }

    }

    /** Line in the form A*x + B*y + C = 0. */
    public static class Line {

        /**
         * Set by setFromPoints so that both given points satisfy A*x + B*y + C = 0.
         */
        private double coefA;
        private double coefB;
        private double coefC;

        private PointF intersection = new PointF();

        /**
         * Example: a = (0, 0) and b = (2, 0) give A = 0, B = 2, C = 0, which is the line y = 0.
         */
        public void setFromPoints(PointF a, PointF b) {
            this.coefA = a.y - b.y;
            this.coefB = b.x - a.x;
            this.coefC = a.x * (b.y - a.y) + a.y * (a.x - b.x);
        }

        public double distanceTo(PointF p) {
            if (coefA == 0 && coefB == 0) {
                // can't be side of a real rect, line is a point
                return 0;
            }
            // Standard point-to-line distance. For the line y = 0 above and p = (1, 3), it is |2 *
            // 3| / 2 = 3.
            final double numerator = Math.abs(coefA * p.x + coefB * p.y + coefC);
            final double divisor = Math.sqrt(coefA * coefA + coefB * coefB);
            return numerator / divisor;
        }

        /**
         * Solves both line equations by Cramer's rule and writes the result into one reused
         * PointF. The lines y = 0 and x = 1 (A = -1, B = 0, C = 1) give denominator -2 and the
         * point (1, 0). Parallel lines make the denominator zero, so the double division yields
         * infinite or NaN coordinates instead of throwing.
         */
        public PointF intersectWith(Line that) {
            intersection.x = (float) ((this.coefC * that.coefB - this.coefB * that.coefC) / (this.coefB * that.coefA - that.coefB * this.coefA));
            intersection.y = (float) ((this.coefA * that.coefC - this.coefC * that.coefA) / (this.coefB * that.coefA - that.coefB * this.coefA));
            return intersection;
        }
    }


    /**
     * Strict minimum for each side extent that hasValidSides checks.
     */
    private static final int MIN_SIDE_PX = 35;
}
