/*
 * Puts one vehicle at index 1 of VehicleData, after an empty VehicleItem at index 0, and opens
 * NavigationActivity with vIndex 1. The web view's last loaded URL carries the route from the
 * phone's position to the vehicle. The route uses the last known fix when one exists and otherwise
 * waits for the first location update. Closing the screen removes the listener.
 */
package com.melrotor.lacakmobil;

import static com.melrotor.lacakmobil.MapActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.melrotor.lacakmobiloffline.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 23: one vehicle's details and the route to it. */
public class NavigationActivityTest extends AppTestBase {

	private static LocationManager gps() {
		return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static ActivityController<NavigationActivity> open() {
		VehicleItem car = new VehicleItem();
		car.name = "Avanza B 2301 NV"; car.ownerName = "Budi"; car.cardNo = "+6281223012301";
		car.latitude = -6.2; car.longitude = 106.8; car.speed = 40; car.info = true;
		// The empty item at index 0 makes vIndex 1 point at car, so reading the wrong index would
		// show blank details.
		VehicleData.getInstance().getData().add(new VehicleItem());
		VehicleData.getInstance().getData().add(car);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("vIndex", 1);
		return Robolectric.buildActivity(NavigationActivity.class, i).setup();
	}

	private static String url(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	@Config(qualifiers = "in-rID") // a locale that writes decimals with a comma
	public void showsVehicleAndRouteFromLastFix() throws Exception {
		shadowOf(gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-6.1, 106.7));
		Activity a = open().get();
		assertEquals("Budi: Navigasi", a.getTitle());
		assertEquals("Avanza B 2301 NV +6281223012301 40 km/jam",
				text(a, R.id.textView1) + " " + text(a, R.id.textView4) + " " + text(a, R.id.textView8));
		// Coordinates are written with six decimals and a dot even in this comma locale: the
		// phone's -6.1 becomes saddr -6.100000 and the vehicle's -6.2 becomes daddr -6.200000.
		assertEquals("https://maps.google.com/maps?saddr=-6.100000,106.700000&daddr=-6.200000,106.800000&z=10&t=m&view=map", url(a));
	}

	@Test
	public void routeWaitsForThePhonesFirstFix() throws Exception {
		ActivityController<NavigationActivity> screen = open();
		Activity a = screen.get();
		// With no fix yet, no URL has been loaded.
		assertNull(url(a));
		shadowOf(gps()).simulateLocation(at(-6.3, 106.6));
		// The location callback is delivered on the main looper, so the looper must idle before
		// the URL is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://maps.google.com/maps?saddr=-6.300000,106.600000&daddr=-6.200000,106.800000&z=10&t=m&view=map", url(a));

		// Closing the screen ends the position updates that it asked for.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
	}
}
