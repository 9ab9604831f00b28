/*
 * Turns each accelerometer reading into a screen angle and passes it on twice: as message 888 with
 * the angle in arg1 to the handler, and directly to the activity's updateScreenOrientation.
 * Nothing is kept between readings.
 */
package com.pelvidor.release.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.pelvidor.release.pelvidor;

public class OrientationSensorListener implements SensorEventListener {
	private Handler handler;
	private pelvidor activity;

	public OrientationSensorListener(Handler handler, pelvidor activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The rotation angle as android.view.OrientationEventListener gives it: 0 upright, 90 and
		// 270 on the sides, -1 when the phone lies too flat for a side to be told.
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		int orientation = -1;
		if ((x * x + y * y) * 4 >= z * z) {
			orientation = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
			// Brings the angle into 0..359: reading (9.8, 0, 0) gives 90 - 180 = -90, which is
			// kept as 270.
			orientation = (orientation % 360 + 360) % 360;
		}
		handler.obtainMessage(888, orientation, 0).sendToTarget();
		activity.updateScreenOrientation(orientation);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
