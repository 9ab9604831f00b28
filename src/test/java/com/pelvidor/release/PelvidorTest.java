/*
 * Robolectric tests of the pelvidor activity and its static bridge calls: orientation from the
 * accelerometer, notch sizes, pause and resume, Firebase calls, storage permission, battery level,
 * memory trims and the emoji map. Results are read from the activity's requested orientation, from
 * files and from the Android log, where messages for the engine show under the tag cocos2dcpp and
 * each Firebase class logs under its own tag. Each test registers an accelerometer and then builds
 * a new activity through setup. The log helpers and the waits here are shared with
 * DownloadDialogTest.
 */
package com.pelvidor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvidor.release.listeners.OrientationSensorListener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PelvidorTest {
    /**
     * Write comes before read: the permission tests compare the asked list with this order and
     * pick entries by index.
     */
    static final String[] STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    private ActivityController<pelvidor> controller;
    private pelvidor activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void start() {
        // The sensor is added before the activity is built, because its listener is registered
        // during setup, as the first test checks.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(pelvidor.class).setup();
        activity = controller.get();
    }

    @After
    public void noNotch() {
        // Safe insets are static, so a notch set in one test is cleared before the next test runs.
        Cocos2dxHelper.setSafeInsets(null);
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until done: the stand-in GL thread and the downloads run apart. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds with the message timed out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what worker threads posted to the main looper; the sleep lets those
            // threads get further.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void waitForLog(String tag, String message) throws InterruptedException {
        waitUntil(() -> logs(tag).contains(message));
    }

    private void tilt(float x, float y, float z) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTheGlViewInLandscape() {
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view.getKeepScreenOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(1, logs("FirebaseApp").size());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
        assertTrue(sensors.getListeners().get(0) instanceof OrientationSensorListener);
    }

    @Test
    public void turnsWithThePhoneAndSendsEachNotchSideOnce() {
        // Reading (-9.8, 0, 0) gives the listener angle 90, which must turn the screen to reverse
        // landscape.
        tilt(-9.8f, 0, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // Lying flat gives -1, and the screen keeps its last side.
        tilt(0, 0, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // (9.8, 0, 0) gives angle 270, back to landscape.
        tilt(9.8f, 0, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // No insets are set, so no notch messages are sent.
        assertTrue(logs("cocos2dcpp").isEmpty());

        Cocos2dxHelper.setSafeInsets(new int[] {0, 80, 0, 0});
        // Once insets are set, the next reading sends getNotchSize, a repeat on the same side
        // sends nothing, and the turn to the other side with new insets sends it again: two
        // messages in all.
        tilt(9.8f, 0, 0);
        tilt(9.8f, 0, 0);
        Cocos2dxHelper.setSafeInsets(new int[] {0, 0, 80, 0});
        tilt(-9.8f, 0, 0);
        assertEquals(List.of("getNotchSize 70 0", "getNotchSize 0 50"), logs("cocos2dcpp"));
    }

    @Test
    public void pauseStopsTheSensorAndResumeBringsItBack() {
        // While the activity is paused, the reading is expected to change nothing, so the screen
        // stays landscape.
        controller.pause();
        tilt(-9.8f, 0, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        controller.resume();
        tilt(-9.8f, 0, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void analyticsAndCrashKeysReachFirebase() {
        pelvidor.logAppEvent("level_up", 5, 7);
        String event = logs("FirebaseAnalytics").get(0);
        assertTrue(event, event.startsWith("logEvent level_up Bundle["));
        for (String param : new String[] {"intParam1=5", "intParam2=7", "ver=1.0(1)", "level_up=1"}) {
            assertTrue(event, event.contains(param));
        }
        pelvidor.setLogUserId("player-1");
        pelvidor.setCustomKey("server", "s2");
        assertEquals("setUserId player-1", logs("FirebaseAnalytics").get(1));
        assertTrue(logs("FirebaseCrashlytics").contains("setUserId player-1"));
        assertTrue(logs("FirebaseCrashlytics").contains("setCustomKey server=s2"));
    }

    @Test
    public void grantedPermissionMakesTheFoldersAndCallsBack() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Both permissions are already granted, so the callback and the data folder come with no
        // answer to wait for.
        pelvidor.requestPermission();
        waitForLog("cocos2dcpp", "permissionCallback true");
        assertTrue(new File(Utils.getRootDirPath(activity), "data").isDirectory());
    }

    @Test
    public void askedPermissionFinishesInTheAnswer() throws Exception {
        // Nothing is granted yet: both permissions are asked for, and the data folder waits for
        // the answer.
        pelvidor.requestPermission();
        assertEquals(List.of(STORAGE), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        File data = new File(Utils.getRootDirPath(activity), "data");
        assertFalse(data.exists());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForLog("cocos2dcpp", "permissionCallback true");
        assertTrue(data.isDirectory());
    }

    @Test
    public void theOneMissingPermissionGrantedCountsAsGranted() throws Exception {
        // Only write is granted, so only read is asked for, and granting that one alone counts as
        // all granted.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE[0]);
        pelvidor.requestPermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(STORAGE[1]), List.of(asked));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitForLog("cocos2dcpp", "permissionCallback true");
    }

    @Test
    public void batteryLevelFollowsTheBroadcast() {
        // 45 of 100 gives 0.45.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.45f, pelvidor.getBatteryLevel(), 1e-6);
        // A scale of 0 gives -1 rather than a division by zero.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1f, pelvidor.getBatteryLevel(), 0);
    }

    @Test
    public void lowMemoryAndRunningLowFreeMemory() {
        // onLowMemory and TRIM_MEMORY_RUNNING_LOW each ask the engine to free memory and UI_HIDDEN
        // doesn't, so two messages are expected.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("requestFreeMemory", "requestFreeMemory"), logs("cocos2dcpp"));
    }

    @Test
    public void emojiMapIsKeyedByCode() {
        EmojiItem[] list = pelvidor.getEmojiItemList();
        Map<Long, EmojiItem> map = pelvidor.getEmojiMap();
        assertEquals(3, map.size());
        // Item 1 of the list has code 2, so the map is keyed by emojiCode, not by position.
        assertEquals(list[1], map.get(2L));
        assertEquals(":(", map.get(2L).shortName);
    }
}
