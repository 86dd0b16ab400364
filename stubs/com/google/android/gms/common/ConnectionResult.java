// Stand-in for Google Play services' ConnectionResult (not served as a jar): the one result code the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
