package com.melrotor.lacakmobiloffline;

public final class Manifest {
	public static final class permission {
		/**
		 * Prefix differs from this package, so keep each string exactly as written.
		 */
		public static final String C2D_MESSAGE = "com.melrotor.lacakmobil.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.melrotor.lacakmobil.permission.MAPS_RECEIVE";
	}
}
