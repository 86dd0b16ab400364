// Stand-in for Google Maps' Polyline, kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final GoogleMap map;
	private List<LatLng> points;

	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = options.points;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		map.show();
	}

	/**
	 * Ignored here; Google Maps draws geodesic lines along great circles.
	 */
	public void setGeodesic(boolean geodesic) {
	}

	public void remove() {
		map.remove(this);
	}
}
