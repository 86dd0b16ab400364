// Stand-in for Google Maps' GoogleMap, which renders no map: it keeps the markers, polylines, map
// type and camera it is given, and writes them as text into its fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final String[] TYPES = { "none", "normal", "satellite", "terrain", "hybrid" };

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	TextView view;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera;
	private OnCameraChangeListener cameraListener;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();

	/**
	 * The listener is dropped here, so marker taps never reach it; Google Maps calls it on each
	 * marker tap.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setMapType(int type) {
		mapType = type;
		show();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		show();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		show();
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		show();
		if (cameraListener != null)
			cameraListener.onCameraChange(camera);
	}

	/**
	 * Called by a marker or polyline when it is removed.
	 */
	public void remove(Object shape) {
		markers.remove(shape);
		polylines.remove(shape);
		show();
	}

	/**
	 * Rewrites the view's text from what the map holds now.
	 */
	public void show() {
		if (view == null)
			return;
		StringBuilder text = new StringBuilder("map: " + TYPES[mapType]);
		if (camera != null)
			text.append("\ncamera: ").append(point(camera.target)).append(" zoom ").append((int) camera.zoom);
		for (Marker marker : markers)
			text.append("\nmarker: ").append(marker.getTitle()).append(" at ").append(point(marker.getPosition()))
					.append(marker.isInfoWindowShown() ? " [info]" : "");
		for (Polyline polyline : polylines)
			text.append("\ntrack: ").append(polyline.getPoints().size()).append(" points");
		view.setText(text);
	}

	private static String point(LatLng latLng) {
		return latLng.latitude + ", " + latLng.longitude;
	}
}
