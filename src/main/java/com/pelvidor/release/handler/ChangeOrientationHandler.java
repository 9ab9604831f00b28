/*
 * Turns device-angle messages into landscape orientation requests on the held activity: for
 * messages whose what is 888, arg1 is read as an angle in degrees.
 */
package com.pelvidor.release.handler;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

public class ChangeOrientationHandler extends Handler {
	private Activity activity;
	public ChangeOrientationHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 888) {
			int orientation = msg.arg1;
			// The open bands 46–134 and 226–314 pick reverse or normal landscape, for example 90
			// and 270. Other angles, including the exact bounds, leave the orientation unchanged.
			if (orientation > 45 && orientation < 135) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (orientation > 225 && orientation < 315) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		super.handleMessage(msg);
	}
}
