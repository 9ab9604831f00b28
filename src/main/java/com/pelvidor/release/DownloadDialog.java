/*
 * Fetches a list of resource links from a server address signed with a token, then downloads each
 * listed file in turn into the app's root directory, unzipping archives and marking each entry
 * done with its version so later runs skip it. onCreate builds the URL from a native key, a stored
 * install ID and the current time, then processDownloadResource runs downloadLinks on a worker
 * thread. downloadLinks parses the list into _links and hands index 0 to downloadFiles, which
 * calls itself for each next index. errorFiles and mShouldReloadPackFile are shared across that
 * chain. When the last item finishes with no errors, enterGame passes the reload flag to native
 * code and closes the dialog; otherwise the retry button appears.
 */
package com.pelvidor.release;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.tepaylink.tamgioiphantranhmobile.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class DownloadDialog extends Dialog {
    // The system property pelvidor.downloadServer points the download at another server.
    private static String _serverUrlPart = System.getProperty("pelvidor.downloadServer", "http://203.0.113.1:9092")
            + "/dl/token?token=";

    ProgressBar progressBarOne;
    ProgressBar progressBarTwo;
    TextView textViewProgressOne;
    TextView textViewProgressTwo;
    Button buttonOne;
    Button buttonTwo;
    Button buttonCancelOne;
    Button buttonCancelTwo;

    /**
     * Stays empty until onCreate fills it from Utils.getRootDirPath; every download, marker and
     * folder path is built on it.
     */
    String dirPath = "";
    int downloadIdOne;
    int downloadIdTwo;

    String LOG_TAG = "Downloader";

    /**
     * Counts failed downloads or extractions across the whole chain. Only the retry button resets
     * it, so one failure keeps the game from starting until a full retry succeeds.
     */
    int errorFiles = 0;
    /**
     * Rebuilt on each downloadLinks call; downloadFiles reads items from this field by index, not
     * from its links parameter.
     */
    ArrayList<LinkItem> _links = new ArrayList<LinkItem>();

    /**
     * onCreate overwrites this with the result of getServerUrl before any download starts.
     */
    String serverUrl = "http://files.example/links.txt";

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Cached for the process after the first getInstallID call, so preferences are read at most
     * once.
     */
    private static String uniqueID = null;

    protected PowerManager.WakeLock mWakeLock;

    /**
     * Set when any item actually has to be downloaded and cleared at the start of each run;
     * enterGame forwards it so native code knows whether resources changed.
     */
    private boolean mShouldReloadPackFile = false;

    public Cocos2dxGLSurfaceView _glSurface;

    public DownloadDialog(Context context, Cocos2dxGLSurfaceView glSurface) {
        // The translucent full-screen theme lets the dialog cover the screen without a title bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        _glSurface = glSurface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must be bound first because the retry listener and the later visibility changes
        // use them.
        init();

        // The native key arrives as Base64 text and is decoded to a string with the platform
        // default charset.
        String key = new String(Base64.decode(getKey(), Base64.DEFAULT));
        String udid = getInstallID(getContext());
        String timeString = getTimeString();

        serverUrl = getServerUrl(key, udid, timeString);
        // An empty URL stops setup here: no directory is resolved and nothing is downloaded.
        if (serverUrl.isEmpty())
        {
            return;
        }

        dirPath = Utils.getRootDirPath(getContext());
        processDownloadResource();
    }

    private void processDownloadResource() {
        createFolders();

        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .build();
        // PRDownloader must be initialised before downloadLinks calls PRDownloader.download; the
        // database option lets the library keep download state between runs.
        PRDownloader.initialize(getContext(), config);

        new AsyncTask<String, Void, Void>(){
            @Override
            protected Void doInBackground(String... strings) {
                // The flag is cleared first, so only downloads made during this run can set it.
                mShouldReloadPackFile = false;
                downloadLinks();
                return null;
            }
        }.execute("");
    }

    private void init(){
        buttonOne  = findViewById(R.id.buttonOne);
        buttonTwo  = findViewById(R.id.buttonTwo);
        buttonCancelOne  = findViewById(R.id.buttonCancelOne);
        buttonCancelTwo  = findViewById(R.id.buttonCancelTwo);

        textViewProgressOne = findViewById(R.id.textViewProgressOne);
        textViewProgressTwo = findViewById(R.id.textViewProgressTwo);

        progressBarOne = findViewById(R.id.progressBarOne);
        progressBarTwo = findViewById(R.id.progressBarTwo);

        // The per-file buttons stay hidden; buttonTwo acts as the retry button and is shown only
        // after an error.
        buttonOne.setVisibility(View.INVISIBLE);
        buttonCancelOne.setVisibility(View.INVISIBLE);

        buttonTwo.setVisibility(View.INVISIBLE);
        buttonCancelTwo.setVisibility(View.INVISIBLE);
        onClickListenerTwo();
    }

    private void downloadLinks(){
        _links = new ArrayList<LinkItem>();
        // The list is saved as server_links.txt in dirPath and read back once it completes.
        PRDownloader.download(serverUrl, dirPath, "server_links.txt")
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        String contentString = Utils.getFileContent(dirPath, "server_links.txt");
                        if (contentString!=""){
                            String[] lineString = contentString.split("\n");
                            if (lineString!=null && lineString.length>0){
                                for (int i=0; i<lineString.length; i++){
                                    // Each line is link,path,fileName with optional isZip and
                                    // version fields; lines with fewer than three fields are
                                    // skipped. For example, u,\data\a,a.zip,True,3 gives path
                                    // /data/a, a zip item and version 3.
                                    String[] part = lineString[i].split(",");
                                    if (part!=null && part.length>=3){
                                        LinkItem linkItem = new LinkItem();
                                        linkItem.link = part[0];
                                        // Backslashes become slashes so Windows-style paths in the
                                        // list resolve as directories on the device.
                                        linkItem.path = part[1].replace('\\', '/');
                                        linkItem.fileName = part[2];

                                        // Entries whose path or file name would resolve outside
                                        // dirPath, for example through ../ segments, are dropped.
                                        if (!isInsideDir(dirPath, linkItem.path) || !isInsideDir(dirPath, linkItem.fileName))
                                        {
                                            continue;
                                        }

                                        if (part.length>=4)
                                        {
                                            // Only the exact string True marks an archive;
                                            // anything else, including lowercase true, means a
                                            // plain file.
                                            linkItem.isZip = part[3].equals("True");
                                        }
                                        else {
                                            linkItem.isZip = false;
                                        }

                                        if (part.length >= 5)
                                        {
                                            linkItem.version = part[4];
                                        }
                                        else {
                                            // A missing version defaults to 0, which is then
                                            // stored with the DONE marker.
                                            linkItem.version = "0";
                                        }
                                        _links.add(linkItem);
                                    }
                                }

                                // An empty list starts nothing, so the dialog stays open without a
                                // retry button.
                                if (_links!=null && _links.size()>0){
                                    downloadFiles(_links, 0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.d(LOG_TAG, "ERROR");
                        // A failed list fetch shows the retry button, whose handler runs
                        // downloadLinks again.
                        buttonTwo.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Both paths are made canonical so . and .. segments and links are resolved before comparing.
     * Appending the separator stops a sibling such as base2 from matching base, and any I/O error
     * counts as outside.
     */
    private static boolean isInsideDir(String base, String child) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String childPath = new File(base, child).getCanonicalPath();
            return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void createFolders(){
        // mkdir creates only the last level, so dirPath itself must already exist; a failed mkdir
        // is ignored.
        File folderData = new File(dirPath + "/data");
        if (!folderData.exists()){
            folderData.mkdir();
        }

        File folderSound = new File(dirPath + "/sound");
        if (!folderSound.exists()){
            folderSound.mkdir();
        }

        File folderMusic = new File(dirPath + "/music");
        if (!folderMusic.exists()){
            folderMusic.mkdir();
        }
    }

    /**
     * Always returns 1, while the real work continues asynchronously. Each call handles one index
     * and, once that item is finished, calls itself with index+1, so items are processed strictly
     * in order.
     */
    int downloadFiles(ArrayList<LinkItem> links, int index){
        // Downloads the item at index unless already done, then continues with the next one
        new AsyncTask<String,Void,Void>(){
            @Override
            protected Void doInBackground(String... strings) {
                LinkItem linkItem = _links.get(index);

                // The marker is keyed by the 1-based position and the version, so changing an
                // entry's version in the list forces it to download again.
                String status = Utils.getDownloadId(dirPath, index+1,linkItem.version);
                if (!status.equals("DONE")){
                    mShouldReloadPackFile = true;
                    String url = linkItem.link;
                    // Archives are saved under fileName and extracted afterwards; plain files are
                    // written directly to their path relative to dirPath.
                    final String fileName = linkItem.isZip ? linkItem.fileName : linkItem.path;
                    PRDownloader.download(url, dirPath, fileName )
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {

                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(com.downloader.Progress progress) {
                                    // For example, 30 of 120 bytes gives 25.
                                    long progressInPercent = progress.currentBytes*100/progress.totalBytes;
                                    progressBarOne.setProgress((int) progressInPercent);
                                    String displayLine = Utils.getProgressDisplayLine(progress.currentBytes,progress.totalBytes);
                                    textViewProgressOne.setText(displayLine);

                                    // Each item gets an equal share of the overall bar. With 4
                                    // items, item 2 at 50% gives 2*100/4 + 50/4 = 50 + 12 = 62 in
                                    // integer math.
                                    long totalProgress = (index * 100 / _links.size()) + (progressInPercent / _links.size());
                                    int progress2 = (int) totalProgress;
                                    progressBarTwo.setProgress(progress2);
                                    textViewProgressTwo.setText(String.valueOf(progress2) + "%");
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    textViewProgressOne.setText("Đang xử lý gói tin,vui lòng chờ!!");

                                    // Extraction runs on a separate worker, and onPostExecute then
                                    // moves the chain on to the next index.
                                    new AsyncTask<String,Void,Void>(){
                                        @Override
                                        protected Void doInBackground(String... strings) {
                                            try {
                                                if (linkItem.isZip)
                                                {
                                                    // strings[0] is the downloaded archive, and
                                                    // strings[1] is dirPath plus the item path, which is
                                                    // the extraction target.
                                                    Utils.unzip(strings[0], strings[1]);
                                                    // DONE is written only after unzip returns, and the
                                                    // archive is deleted after that. Any exception skips
                                                    // both and counts as an error, so the item is
                                                    // retried on the next run.
                                                    Utils.saveDownloadId(dirPath, index+1,linkItem.version,"DONE");
                                                    File targetFile = new File(strings[0]);
                                                    if (targetFile.exists())
                                                    {
                                                        targetFile.delete();
                                                    }
                                                }
                                                else {
                                                    Utils.saveDownloadId(dirPath,index+1,linkItem.version,"DONE");
                                                }
                                            } catch (Exception e) {
                                                errorFiles++;
                                            }
                                            return null;
                                        }
                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // Download next file
                                            if (index+1<_links.size()){
                                                // Next file
                                                downloadFiles(links,index+1);
                                            } else {
                                                // If no error then start
                                                if (errorFiles == 0) {
                                                    enterGame(mShouldReloadPackFile);
                                                } else {
                                                    buttonTwo.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    }.execute(dirPath + "/" + fileName , dirPath + linkItem.path);
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    // A failed download ends the chain here; later items are not
                                    // attempted until the user retries.
                                    errorFiles++;
                                    buttonTwo.setVisibility(View.VISIBLE);
                                }
                            });

                } else {
                    // If downloaded files
                    // Download next file
                    if (index+1<_links.size()){
                        // Next file
                        downloadFiles(links,index+1);
                    } else {
                        // If no error then start
                        if (errorFiles == 0) {
                            // Items already marked DONE go straight to the next index, so a run
                            // where every item is cached enters the game with reload false.
                            enterGame(mShouldReloadPackFile);
                        } else {
                            // doInBackground runs on a worker thread, so the view is changed on the UI thread.
                            buttonTwo.post(new Runnable() {
                                @Override
                                public void run() {
                                    buttonTwo.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
                return null;
            }
        }.execute("");
        return 1;
    }

    private void enterGame(final boolean shouldReloadPack) {
        // finishDownload is queued onto the GL view's render thread, while the dialog is dismissed
        // at once on the caller's thread.
        _glSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                finishDownload(shouldReloadPack);
            }
        });
        this.dismiss();
    }

    public void onClickListenerTwo(){
        buttonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets the error count and the reload flag, then fetches the list again;
                // items already marked DONE are skipped.
                errorFiles=0;
                mShouldReloadPackFile = false;
                downloadLinks();
            }
        });
    }

    private String getServerUrl(String key, String udid, String timeStr) {
        // The token is the uppercase MD5 of udid, key and time joined together; udid and time are
        // also sent as plain query values beside it.
        String token = MD5(udid + key + timeStr);
        return _serverUrlPart + token.toUpperCase() + "&udid=" + udid + "&time=" + timeStr;
    }

    private static String getTimeString(){
        // Gives local time as fourteen digits, year first, down to the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        return formatter.format(now);
    }

    public static String MD5(String string) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = messageDigest.digest(string.getBytes("UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < hashBytes.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
                // two, so every byte becomes two lowercase digits. For example, 0x0a becomes 10a,
                // then 0a.
                stringBuffer.append(Integer.toHexString((hashBytes[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Returns null if MD5 or UTF-8 is unavailable.
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single ID. A random UUID is made once
     * and committed to preferences right away, so it stays the same across launches.
     */
    public synchronized static String getInstallID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID,Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Implemented in native code and called only from enterGame, through the GL view's queue.
     */
    private static native void finishDownload(boolean reload);
    /**
     * Native; returns the Base64 text that onCreate decodes.
     */
    public native String getKey();


    /**
     * Holds one parsed line of the link list.
     */
    class LinkItem{
        String link;
        String path;
        String fileName;
        boolean isZip;
        String version;


    }
}
