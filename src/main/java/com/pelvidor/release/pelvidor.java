/*
 * Hosts the Cocos2d-x game activity: it loads the native library, starts Firebase analytics and
 * crash reporting, holds the screen in landscape, and registers an accelerometer listener that is
 * given a ChangeOrientationHandler for this activity. Static methods offer analytics logging,
 * battery level, storage permissions, memory release, notch insets and an emoji table, reaching
 * the engine through the native methods declared here. Several of them read static fields set in
 * onCreate (_context, the Firebase instances, mVersionCode), so they only act after it has run. A
 * permission request ends in onPermissionFinish, which prepares the storage folders and queues
 * permissionCallback on the GL thread.
 */
package com.pelvidor.release;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvidor.release.handler.ChangeOrientationHandler;
import com.pelvidor.release.listeners.OrientationSensorListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class pelvidor extends Cocos2dxActivity {
    static {
        // The native methods declared below resolve against this library, so it is loaded when the
        // class is initialized, before any of them can be called.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Tags the askForPermission request so onRequestPermissionsResult can tell its results apart
     * from other requests.
     */
    static final private int PERMISSION_REQUEST_CODE = 9001;
    private ChangeOrientationHandler handler;
    private SensorManager sm;
    private Sensor sensor;
    private OrientationSensorListener listener;
    /**
     * Set in onCreate and null before that. showDownload and freeMemorySyncUIThread use it as this
     * activity.
     */
    private static Context _context;
    public static Context getContext()
    {
        return _context;
    }


    /**
     * Latest battery fraction from 0 to 1, or -1 when a broadcast lacks usable level or scale
     * extras; 0 until the first broadcast arrives.
     */
    private static float mBatteryLevel ;
    private BroadcastReceiver batteryLevelReceiver;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseCrashlytics mFirebaseCrashlytics;
    /**
     * Built in onCreate as versionName(versionCode), for example "1.4(27)"; it stays null if the
     * package lookup fails.
     */
    private static String mVersionCode;
    public static void logAppEvent(String message, long l1 , long l2)
    {
        // Does nothing until onCreate creates the instance, and exceptions from logging are
        // swallowed so they never reach the caller.
        if(mFirebaseAnalytics != null){
            try{
                Bundle params = new Bundle();
                params.putLong("intParam1",l1);
                params.putLong("intParam2",l2);
                params.putString("ver", mVersionCode);
                // The event name is also added as a key with value 1. For example,
                // logAppEvent("stage_clear", 3, 120) logs "stage_clear" with intParam1=3,
                // intParam2=120, ver and stage_clear=1.
                params.putInt(message, 1);
                mFirebaseAnalytics.logEvent(message,params);
            }catch(Exception e){
            }
        }
    }

    /**
     * Tags analytics and crash reports with the same user ID, swallowing any exception from either
     * service.
     */
    public static void setLogUserId(String str){
        if(mFirebaseAnalytics != null){
            try{
                mFirebaseAnalytics.setUserId(str);
                mFirebaseCrashlytics.setUserId(str);
            }catch(Exception e){
            }
        }

        if(mFirebaseCrashlytics != null){
            try{

                mFirebaseCrashlytics.setUserId(str);
            }catch(Exception e){
            }
        }
    }

    /**
     * Custom keys go only to crash reports and are dropped before onCreate creates the Crashlytics
     * instance.
     */
    public static void setCustomKey(String key, String value){
        if(mFirebaseCrashlytics != null){
            try{
                mFirebaseCrashlytics.setCustomKey(key,value);
            }catch(Exception e){
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialized before the getInstance calls below.
        FirebaseApp.initializeApp(this);
        try {
            PackageInfo  packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionCode = packageInfo.versionName + "(" + packageInfo.versionCode +")";
        }catch (PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

        // Lock current orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Always landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Assigned before the battery receiver and sensor are set up, so static helpers have an
        // activity as soon as callbacks can run.
        _context = this;
        handler = new ChangeOrientationHandler(this);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The listener is registered here and again in onResume, and unregistered in onPause.
        sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = new OrientationSensorListener(handler, this);
        sm.registerListener(listener, sensor,
                SensorManager.SENSOR_DELAY_UI);
        setupBatteryLevel();
        createCaptcha();


        initLibPaths();
        String libName = System.mapLibraryName("cocos2dcpp");
        File f = new File("/data/app/com.example.gameclient-2/lib/arm/"+libName);

        Log.d("", f.getAbsolutePath());
        try {
            RandomAccessFile r;
            r = new RandomAccessFile(f, "r");
            r.seek(18L);
            byte[] value = new byte[2];

            r.readFully(value);
            r.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int errorFiles = 0;

    /**
     * Reads the safe insets (four values expected) and treats a positive value at index 1 or 2 as
     * a notch. gCurrNotch records the side last sent, so getNotchSize runs only when that side
     * changes. For example, insets {0, 80, 0, 0} from NONE set LEFT and send (70, 0); repeating
     * them sends nothing, and a later {0, 0, 80, 0} sets RIGHT and sends (0, 50). When both sides
     * are positive, left wins.
     */
    public void updateScreenOrientation(float mAngle) {
        int notch[] = Cocos2dxHelper.getSafeInsets();
        boolean has_notch = notch != null && notch.length == 4 &&  (notch[1] > 0 || notch[2] > 0);
        if(has_notch) {
            if (notch[1] > 0) {
                if(gCurrNotch == _NOTCH_NONE || gCurrNotch == _NOTCH_RIGHT)
                {
                    gCurrNotch = _NOTCH_LEFT;
                    getNotchSize(70, 0);
                }
            } else if(notch[2] > 0) {
                if(gCurrNotch == _NOTCH_NONE || gCurrNotch == _NOTCH_LEFT) {
                    gCurrNotch = _NOTCH_RIGHT;
                    getNotchSize(0, 50);
                }
            }
        }
    }

    /**
     * Splits java.library.path on ':' and ends each entry with '/'. For example,
     * "/system/lib:/vendor/lib/" becomes ["/system/lib/", "/vendor/lib/"]. A missing property
     * gives an empty array.
     */
    private static String[] initLibPaths() {
        String libraryPath = System.getProperty("java.library.path");
        if (libraryPath == null) {
            return new String[0];
        }
        String[] ldLibraryPath = libraryPath.split(":");
        for (int i = 0; i < ldLibraryPath.length; i++) {
            if (!ldLibraryPath[i].endsWith("/")) {
                ldLibraryPath[i] += "/";
            }
        }
        return ldLibraryPath;
    }


    protected void onPause() {
        // Stops accelerometer updates while the activity is paused; onResume restarts them.
        sm.unregisterListener(listener);
        super.onPause();
    }

    protected void onResume() {
        sm.registerListener(listener, sensor,
                SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    // The battery receiver registered in onCreate is released here.
    protected void onDestroy() {
        unregisterReceiver(batteryLevelReceiver);
        super.onDestroy();
    }


    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // 16-bit (RGB565) view with depth and stencil buffers
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        // Stops the display from sleeping while this view is attached.
        glSurfaceView.setKeepScreenOn(true);
        return glSurfaceView;
    }

    /**
     * From Android M on, collects only the storage permissions not yet granted and asks for them
     * under PERMISSION_REQUEST_CODE. The answer arrives in onRequestPermissionsResult. Below M it
     * does nothing.
     */
    static public void askForPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            List<String> permList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            String[] permArr = new String[permList.size()];
            permList.toArray(permArr);
            // request the permissions not yet granted
            ActivityCompat
                    .requestPermissions(Cocos2dxHelper.getActivity(), permArr,
                            PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * True only when both storage permissions are granted. Below M they are granted at install, so
     * the answer is true.
     */
    static public boolean hasPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                            android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A dialog that showDownload deferred is retried once, whatever the result.
            // showDownload checks again and, if permission is still missing, sets the flag and
            // asks once more.
            if(mNeedShowDownloadDialog) {
                mNeedShowDownloadDialog = false;
                showDownload();
            }
            // askForPermission asks only for what is missing, so this counts as granted when every
            // result is. Otherwise the process exits right after the native callback has been queued.
            boolean hasAllPermissions = grantResults.length > 0;
            for (int result : grantResults)
                hasAllPermissions &= result == PackageManager.PERMISSION_GRANTED;
            onPermissionFinish(hasAllPermissions);
            if (!hasAllPermissions)
                System.exit(0);
        }
    }


    /**
     * Set by showDownload when it had to ask for permission first, and cleared when the request's
     * result arrives.
     */
    private static boolean mNeedShowDownloadDialog = false;

    /**
     * Shows a non-cancellable download dialog on the UI thread once storage permission is held;
     * otherwise it asks first and shows the dialog after the result. It does nothing without a
     * Cocos2dxActivity context.
     */
    static void showDownload() {

        if (Cocos2dxActivity.getContext() != null) {
            if (hasPermission()) {
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built with this activity and the GL surface view inherited from
                        // Cocos2dxActivity.
                        DownloadDialog downloadDialog = new DownloadDialog(_context, mGLSurfaceView);
                        downloadDialog.setCancelable(false);
                        downloadDialog.show();
                    }
                });
            } else {
                mNeedShowDownloadDialog = true;
                askForPermission();
            }
        }

    }

    private void createCaptcha()
    {
    }
    public static void showCaptcha()
    {
    }

    //permission
    public static void requestPermission() {
        // When permission is already held, the native side is told at once; otherwise the result
        // flows through onRequestPermissionsResult to onPermissionFinish.
        if (!hasPermission())
            askForPermission();
        else
            onPermissionFinish(true);
    }


    /**
     * Runs whether or not permission was granted, creating the folders before reporting the result
     * to native code.
     */
    private static void onPermissionFinish(final boolean granted) {
        //create the root folder if missing
        String mPath = Utils.getRootDirPath(Cocos2dxHelper.getActivity());
        File folderCheckCreated = new File(mPath);
        if (!folderCheckCreated.exists()) {
            folderCheckCreated.mkdir();
        }

        // mkdir creates only the last path component, so the root folder must exist before its
        // data subfolder.
        File folderData = new File(mPath + "/data");
        if (!folderData.exists()) {
            folderData.mkdir();
        }
        // queueEvent runs the native callback on the GL renderer thread rather than the calling
        // thread.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                permissionCallback(granted);
            }
        });
    }

    public static native void onCaptchaSuccess();
    public static native void permissionCallback(boolean res);

    public static native void requestFreeMemory();

    public static native EmojiItem[] getEmojiList();
    public static native void callback(boolean res);
    private static native void getNotchSize(float left, float right);
    public static native long getTextureMemoryUsage();
    /**
     * Side last passed to getNotchSize, one of the _NOTCH_ constants below.
     */
    private int gCurrNotch = _NOTCH_NONE;
    private final static int _NOTCH_NONE = 0x0;
    private final static int _NOTCH_LEFT = 0x1;
    private final static int _NOTCH_RIGHT = 0x2;
    public static float getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void onLowMemory() {
        Log.d("memory", ">>onLowMemory");
        super.onLowMemory();
        freeMemorySyncUIThread();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("memory", ">>onTrimMemory: " + level);
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW releases memory; other levels are just logged.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            freeMemorySyncUIThread();
        }
    }

    private void setupBatteryLevel() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
        // soon as it is registered, not only on the next change.
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, level 45 and scale 100 give 0.45. A missing extra or a scale of 0
                // leaves -1, which avoids dividing by zero.
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                float level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    level = (float) rawlevel / (float) scale;
                }
                mBatteryLevel = level;
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }

    /**
     * Posts the native release request to the UI thread. It is called from onLowMemory and
     * onTrimMemory and needs _context from onCreate.
     */
    public static void freeMemorySyncUIThread()
    {

        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFreeMemory();
            }
        });
    }
    private static EmojiItem[] mEmojiItemsList;
    /**
     * Caches the native emoji list, asking native code again on each call while the cache is null
     * or empty.
     */
    public static EmojiItem[] getEmojiItemList()
    {
        if(mEmojiItemsList == null || mEmojiItemsList.length == 0)
            mEmojiItemsList = getEmojiList();
        return mEmojiItemsList;

    }
    private static Map<Long, EmojiItem> mEmojiMap;
    /**
     * Lazily builds a map from emojiCode to item, filling it only while the map is empty, so an
     * empty list is retried on later calls. When two items share a code, the later one in the list
     * replaces the earlier.
     */
    public static Map<Long, EmojiItem> getEmojiMap()
    {
        if(mEmojiMap == null)
            mEmojiMap = new HashMap<>();

        EmojiItem[] emojiItemList = getEmojiItemList();
        if(emojiItemList.length > 0 && mEmojiMap.size() == 0)
        {

            for(int i = 0 ; i < emojiItemList.length; i++)
            {
                mEmojiMap.put(emojiItemList[i].emojiCode, emojiItemList[i]);
            }
        }
        return mEmojiMap;

    }

}
