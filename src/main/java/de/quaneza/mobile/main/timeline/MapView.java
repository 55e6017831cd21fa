/*
 * Shows a Google map for one timeline event, with a marker drawn in the event's category color and
 * icon. The constructor reads a marker offset from attributes and requests the map asynchronously;
 * onMapReady stores the map, configures its UI and draws the marker. setEvent may arrive before or
 * after the map is ready: updateMarker returns until both an event and a map exist, and onMapReady
 * calls it again. The view's vertical translation shifts the camera target and sets the map's
 * bottom padding.
 */
package de.quaneza.mobile.main.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;


import de.quaneza.mobile.R;
import de.quaneza.mobile.data.timeline.Location;
import de.quaneza.mobile.data.timeline.TimelineEvent;
import de.quaneza.mobile.support.ImageLoader;

public class MapView extends com.google.android.gms.maps.MapView
    implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final int ANIMATION_DURATION = 220;
    /**
     * Dimension at index 0 of the MapView styleable, 0 when absent. Half of it is subtracted in
     * the centering scroll.
     */
    private float markerOffset;

    private TimelineEvent event;

    private Marker marker;
    private GoogleMap googleMap;

    public MapView(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        if (isInEditMode())
            return;

        TypedArray styledAttributes = context.obtainStyledAttributes(attrSet, R.styleable.MapView);
        markerOffset = styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        onEnterAmbient(null);
        getMapAsync(this);
    }

    private void moveCameraTo(Location location) {
        // Skips when the camera target already equals the location exactly; any tiny difference
        // still counts as a move.
        if (isSameLocation(location)) return;

        // Animates over 220 ms to a target shifted by the view's translation, not to the location
        // itself.
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLng(getOffsetLatLng(location)),
            ANIMATION_DURATION,
            null);
    }

    private void centerOnLocation(Location location) {
        if (isSameLocation(location)) return;

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        // The second step scrolls the camera vertically by translationY minus half the offset, in
        // pixels. For example, translationY -100 and markerOffset 40 give scrollBy(0, -120).
        googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, getTranslationY() - markerOffset / 2));
    }

    private void drawCentered(Canvas canvas, Drawable drawable, int top) {
        // Uses integer division: a 101 px canvas and a 24 px drawable give left = 77 / 2 = 38.
        int left = ((canvas.getWidth() - drawable.getIntrinsicWidth()) / 2);
        drawable.setBounds(left, top,
                left + drawable.getIntrinsicWidth(),
                top + drawable.getIntrinsicHeight());
        drawable.draw(canvas);
    }

    private Bitmap createMarkerIcon(Context context) {
        final int height;
        final int width ;
        int markerColor;
        int iconRes;
        Drawable marker;
        Drawable icon;

        if (event == null) return null;
        markerColor = TimelineCategoryResources.getCategoryColor(getContext(), event.getDisplayCategory());
        iconRes = TimelineCategoryResources.getCategoryIconResId(event.getDisplayCategory());

        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource. SRC_ATOP keeps the marker's shape and replaces its color.
        marker = ContextCompat.getDrawable(context, R.drawable.ic_map_marker).mutate();
        marker.setColorFilter(markerColor, PorterDuff.Mode.SRC_ATOP);

        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.timeline_map_marker_icon_size);
        Bitmap decodedResource =
            ImageLoader.loadBitmap(context, iconRes, iconSize, iconSize);
        // Crops the loaded bitmap to its top-left iconSize square before wrapping it as a
        // drawable.
        icon = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(decodedResource, 0, 0, iconSize, iconSize));

        width = marker.getIntrinsicWidth();
        height = marker.getIntrinsicHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        drawCentered(canvas, marker, 0);
        // Icon top is height - ih - (height - ih) / 2, which centers the icon and rounds toward
        // the bottom. Height 60 with a 24 px icon gives 36 - 18 = 18; height 61 gives 37 - 18 =
        // 19.
        drawCentered(canvas, icon, height - icon.getIntrinsicHeight() - ((height - icon.getIntrinsicHeight()) / 2));

        return result;
    }

    private boolean isSameLocation(Location location) {
        if (googleMap == null || location == null) return false;

        LatLng mapLocation = googleMap.getCameraPosition().target;
        return mapLocation.longitude == location.getLongitude() &&
            mapLocation.latitude == location.getLatitude();
    }

    private LatLng getOffsetLatLng(Location location) {
        float translationY = getTranslationY();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        Projection projection = googleMap.getProjection();
        // Projects the location to screen pixels, moves it by translationY pixels (down when
        // positive) and projects it back to get the camera target.
        Point point = projection.toScreenLocation(latLng);
        point.set(point.x, (int)(point.y + translationY));
        return projection.fromScreenLocation(point);
    }

    private void updateMarker() {
        if (event == null || googleMap == null) return;

        Location location = event.getLocation();
        Bitmap markerImage = createMarkerIcon(getContext());

        // Keeps at most one marker: the previous one is removed before the replacement is added.
        if (marker != null)
            marker.remove();
        marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title(event.getTitle())
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerImage)));

        centerOnLocation(location);
    }

    /**
     * Marker click listener.
     * Return true to avoid default exec routine:
     * - moving map in order to center marker
     * - open info window
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Without an event or a map, returning false lets the map apply its default click
        // handling.
        if (event == null || googleMap == null) return false;

        moveCameraTo(event.getLocation());
        // This marker is the clicked one passed in as the parameter, which shadows the field.
        if (marker != null && ! marker.isInfoWindowShown())
            marker.showInfoWindow();

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setBuildingsEnabled(false);
        googleMap.setOnMarkerClickListener(this);

        // Bottom padding is the magnitude of translationY, so -80 and 80 both give 80 px.
        setLogoPadding(0, 0, 0, (int)Math.abs(getTranslationY()));
        updateMarker();
    }

    public void setEvent(TimelineEvent event) {
        this.event = event;
        updateMarker();
    }

    public void setLogoPadding(int left, int top, int right, int bottom) {
        // Has no effect until the map is ready; onMapReady then sets its own bottom padding.
        if (googleMap != null)
            googleMap.setPadding(left, top, right, bottom);
    }
}
