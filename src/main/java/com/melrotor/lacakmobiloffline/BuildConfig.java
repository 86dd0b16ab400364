package com.melrotor.lacakmobiloffline;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
