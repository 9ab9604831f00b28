/*
 * Robolectric tests of the download dialog opened by pelvidor.showDownload. Before each test
 * DownloadServer serves a temporary folder on the loopback at the port of the
 * pelvidor.downloadServer property. Each test writes a links.txt list and the files it names
 * there, then checks the dialog's views, the files under the game's root folder and the cocos2dcpp
 * log. Downloads run on their own threads and report on the main looper, so the waits keep idling
 * that looper. A list line gives a URL, a destination under the root, a file name, a flag that is
 * True for zips, and a version.
 */
package com.pelvidor.release;

import static com.pelvidor.release.PelvidorTest.STORAGE;
import static com.pelvidor.release.PelvidorTest.logs;
import static com.pelvidor.release.PelvidorTest.waitUntil;
import static com.pelvidor.release.PelvidorTest.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.tepaylink.tamgioiphantranhmobile.R;

import downloadserver.DownloadServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * Only the port of this URL is used to start the server; the property must be set, as
     * URI.create fails on null.
     */
    private final String server = System.getProperty("pelvidor.downloadServer");
    private HttpServer httpServer;
    private pelvidor activity;
    private File root;

    @Before
    public void start() throws Exception {
        httpServer = DownloadServer.start(served.getRoot(), URI.create(server).getPort());
        activity = Robolectric.setupActivity(pelvidor.class);
        root = new File(Utils.getRootDirPath(activity));
    }

    @After
    public void stop() {
        // Stops at once, which frees the port for the next test's server.
        httpServer.stop(0);
    }

    private void serve(String name, byte[] content) throws Exception {
        Files.write(new File(served.getRoot(), name).toPath(), content);
    }

    @Test
    public void downloadsTheListAfterAskingPermissionThenSkipsWhatIsDone() throws Exception {
        // The second line's destination climbs above the root with /../, and the test expects
        // nothing to be written there.
        serve("links.txt", (server + "/readme.txt,/data/readme.txt,readme.txt,False,3\n"
                + server + "/readme.txt,/../outside.txt,outside.txt,False,3\n"
                + server + "/pack.zip,/data,pack.zip,True,3\n").getBytes(StandardCharsets.UTF_8));
        // 100000 bytes are large enough to arrive in several chunks, so progress comes in steps.
        serve("readme.txt", new byte[100000]);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("sound/hit.txt"));
            zip.write("hit".getBytes(StandardCharsets.UTF_8));
        }

        // Storage permission isn't granted yet, so the call first asks for it, and no dialog
        // exists until the answer arrives.
        pelvidor.showDownload();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForLog("cocos2dcpp", "finishDownload true");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBarOne)).getProgress());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBarTwo)).getProgress());
        assertEquals(100000, new File(root, "data/readme.txt").length());
        assertEquals("hit", Utils.getFileContent(root + "/data/sound", "hit.txt"));
        assertFalse(new File(root, "pack.zip").exists());
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());
        // Runs the main looper's pending work, where the dialog's closing is posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // With the served files gone, a second run can only finish if the items saved as done are
        // skipped; that run logs finishDownload false.
        new File(served.getRoot(), "readme.txt").delete();
        new File(served.getRoot(), "pack.zip").delete();
        pelvidor.showDownload();
        waitForLog("cocos2dcpp", "finishDownload false");
    }

    @Test
    public void retryButtonStartsTheListAgain() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        pelvidor.showDownload();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        View retry = dialog.findViewById(R.id.buttonTwo);
        // No links.txt is served yet, so fetching the list fails and the retry button appears.
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);

        serve("links.txt", (server + "/late.txt,/data/late.txt,late.txt,False,1\n").getBytes(StandardCharsets.UTF_8));
        retry.performClick();
        // late.txt is missing, so its download fails; errorFiles counts such items.
        waitUntil(() -> dialog.errorFiles == 1);
        // A failed item keeps the run from finishing, so nothing is logged.
        assertTrue(logs("cocos2dcpp").isEmpty());

        serve("late.txt", "late".getBytes(StandardCharsets.UTF_8));
        retry.performClick();
        waitForLog("cocos2dcpp", "finishDownload true");
        assertEquals("late", Utils.getFileContent(root + "/data", "late.txt"));
    }

    @Test
    public void damagedZipBeforeAnItemAlreadyDoneShowsRetry() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        serve("links.txt", (server + "/pack.zip,/data,pack.zip,True,1\n"
                + server + "/done.txt,/data/done.txt,done.txt,False,1\n").getBytes(StandardCharsets.UTF_8));
        File zipFile = new File(served.getRoot(), "pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry("hit.txt"));
            zip.write(new byte[100000]);
        }
        // The zip is cut to its first 60 bytes, so its entry ends early and extracting it fails.
        serve("pack.zip", Arrays.copyOf(Files.readAllBytes(zipFile.toPath()), 60));
        // Saves the second list item, version 1, as DONE, so only the zip is left to do.
        Utils.saveDownloadId(root.getPath(), 2, "1", "DONE");
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Catches exceptions that escape any thread, the download worker included; it is reset
        // afterwards so other tests keep the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            pelvidor.showDownload();
            shadowOf(Looper.getMainLooper()).idle();
            View retry = ShadowDialog.getLatestDialog().findViewById(R.id.buttonTwo);
            waitUntil(() -> retry.getVisibility() == View.VISIBLE);
            Thread.sleep(200); // time for a crash on the worker thread to reach the handler
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertNull(crash.get());
        assertTrue(logs("cocos2dcpp").isEmpty());
    }
}
