package com.melrotor.lacakmobil;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start on this machine (not a test): it launches the launcher activity under
 * Robolectric, with the stand-ins of AppTestBase, and prints what the screen then shows.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppTestBase {

	@Test
	public void launchApp() throws Exception {
		Activity screen = start();
		System.out.println("=== " + screen.getTitle());
		System.out.print(screenText(screen.getWindow().getDecorView()));
		if (dialogText() != null)
			System.out.println("--- dialog:\n" + dialogText());
	}
}
