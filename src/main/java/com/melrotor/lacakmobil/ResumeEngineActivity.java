/*
 * Runs CutOffEngineActivity's flow with status 1 and the resume disclaimer text.
 */
package com.melrotor.lacakmobil;

import com.melrotor.lacakmobiloffline.R;

public class ResumeEngineActivity extends CutOffEngineActivity {

	@Override
	protected int getStatus() {
		return 1;
	}

	@Override
	protected int getDisclaimer() {
		return R.string.resume_disclaimer;
	}
}
