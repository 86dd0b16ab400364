package com.melrotor.lacakmobiloffline;

public final class Manifest {
	public static final class permission {
		/**
		 * The permissions are named under com.melrotor.lacakmobil, not under this package.
		 */
		public static final String C2D_MESSAGE = "com.melrotor.lacakmobil.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.melrotor.lacakmobil.permission.MAPS_RECEIVE";
	}
}
