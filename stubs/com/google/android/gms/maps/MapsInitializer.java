// Stand-in for Google Maps' MapsInitializer: it answers as a device that has the maps service.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
