/*
 * Keeps a local copy of app content in step with a remote server, running as an Android service on
 * its own thread. A manifest lists each file with its MD5, size and optional live segment. The run
 * thread picks a manifest variant by probing the server and compares the remote manifest's
 * Last-Modified header with a saved copy. It then parses the manifest into a shared vector and
 * hashtable and runs four DownloadWorker threads twice, first for required files and then for
 * live-segment files, while counting progress in static counters. Most state is static, and
 * thisContentManager points at the instance that the workers and static helpers use.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Extends Service so Android can start and stop it, and implements Runnable so the same instance
 * serves as the body of the update thread started by startContentManagerQS or startThread.
 */
public class ContentManagerQS extends Service implements Runnable {
    private static String TAG="LeptonCM";
    private static Context context;
    /**
     * requiredCount holds the manifest entries without a live segment and requiredLoaded how many
     * of them are marked loaded; isUpdateComplete recounts both and required-pass workers
     * increment requiredLoaded as files finish.
     */
    public static volatile long requiredCount;
    public volatile static long requiredLoaded;
    /**
     * requiredCountBytes sums the manifest sizes of required files; requiredLoadedBytes grows in
     * write() by every chunk of a download written with filelength -2, so getTotalPercent divides
     * the two.
     */
    public volatile static long requiredLoadedBytes;
    public volatile static long requiredCountBytes;
    /**
     * Live-segment entries that are not blacklisted, and how many are loaded; live-pass workers
     * increment liveSegmentsLoaded on each success.
     */
    public volatile static long liveSegmentsCount;
    public volatile static long liveSegmentsLoaded;
    /**
     * Progress for instart mode: getInstartBytes sets the totals over all non-blacklisted entries,
     * write() advances the loaded bytes, and instartPercent is pushed to InstartProgressbar when
     * it rises by more than 0.1 points.
     */
    public volatile static long instartTotalBytes;
    public volatile static long instartLoadedBytes;
    public volatile static float instartPercent;

    /**
     * BASE_DIR is the app's internal files directory and APP_DIR is BASE_DIR/ROOT_DIR, where
     * content is stored; setCurrentContainerDir with an empty name makes APP_DIR equal BASE_DIR.
     */
    public static String BASE_DIR;
    public static String APP_DIR;
    public static String ROOT_DIR;
    public static String BASE_URL;
    public static String MODULE_DIR;
    public static int BUTTON_PRESSED;

    public static String BASE_CLOUD_URL; //if BASE_URL == BASE_CLOUD_URL then content is loaded from cloud, otherwise from QA server

    /**
     * stopThreads sets this, joins every worker and the service thread, then clears it, so each
     * long loop checks it to let the joins return.
     */
    public static boolean STOP_THREADS; // a signal to all threads to stop
    /**
     * When true, live-pass workers idle in one-second steps unless in instart mode or running in
     * background; required-pass workers ignore it.
     */
    private static boolean LIVE_SEGMENTS_STOPPED;
    /**
     * Set by liveCheck; updateLiveSegments then fires hasLiveUpdates(false) to the page when the
     * live pass ends.
     */
    private static boolean LIVE_CHECK;
    public static boolean UPDATE_INITIATED_BY_LIVERESTORE;
    public static boolean LIVE_RESTORE_SINGLE_FILE;
    private static boolean USER_INITIATED_UPDATE; // this variabe is used to suppress waiting for user command to update
    public static ContentManagerQS thisContentManager;
    public static Thread thisContentManagerThread;
    public static ViewerCache viewerCache;
    /**
     * A counter handshake under the class lock: each thread entering waitForConnectionRestored
     * adds one to CONNECTION_LOST, and once access returns the service thread moves the count into
     * CONNECTION_RESTORED, from which each waiter takes one unit. With three stalled workers, LOST
     * becomes 3, then RESTORED becomes 3 and LOST 0, and the three decrements release the three
     * workers.
     */
    private static volatile int CONNECTION_LOST;
    private static volatile int CONNECTION_RESTORED;

    /**
     * Directory paths that already hold a geometry .bin entry while loadManifest runs, used to
     * keep one geometry file per directory.
     */
    private HashSet<String> geometryBins;

    /**
     * Four download threads share the manifest vector; the workers array is refilled for each
     * pass.
     */
    private static final int WORKERS_COUNT = 4;
    /**
     * Milliseconds. loadURL uses it as the connect timeout and six times it as the read timeout,
     * or one fifth and one times it in viewer or instart mode: 30000 gives 30 s and 180 s, or 6 s
     * and 30 s.
     */
    public static int CONNECTION_TIMEOUT=30000; // connection timeout
    private static DownloadWorker []workers=new DownloadWorker[WORKERS_COUNT];

    /**
     * Name of the manifest in use; selectManifestFile switches it among these variants, and it is
     * also the name under which the manifest is saved locally.
     */
    public static String MANIFEST = "manifest.txt";
    public static final String MANIFEST_ASTC = "manifest.astc.pvr.txt";
    public static final String MANIFEST_DDS = "manifest.dds.txt";
    public static final String MANIFEST_KTX = "manifest.ktx.txt";
    public static String MANIFEST_PRIMARY = MANIFEST;

    public static final String MANIFEST_PHONE = "manifest.phone.txt";
    public static String MANIFEST_PHONE_ASTC = "manifest.phone.astc.pvr.txt";
    public static final String MANIFEST_PHONE_DDS = "manifest.phone.dds.txt";
    public static final String MANIFEST_PHONE_KTX = "manifest.phone.ktx.txt";

    /**
     * Files whose names start with $$$ hold app state beside the content; eraseUnusedAndModified
     * skips them, and eraseAll keeps them except in container VR mode.
     */
    public static String MANIFEST_NAME_FILE="$$$manifest_name.txt";
    public static String TITLE_FILE="$$$title.txt";
    private static String LAST_MODIFIED_FILE="$$$last_modified.txt";
    private static String LEPTON_VERSION_FILE="$$$version.txt";
    public static String LOCAL_STORAGE_FILE ="$$$localStorage.txt";
    public static String LEPTONQA_URL_FILE ="$$$leptonqa.txt";
    public static String LEPTONVR_URL_FILE ="$$$leptonvr.txt";
    private static String AUTH_TOKEN_FILE ="$$$authToken.txt";
    private static String AUTH_PORTAL_FILE ="$$$authPortal.txt";
    private static String VRCLIENT_FILE ="$$$vrclient.txt";
    public static String RETRO_COMPRESSION_FILE = "$$$retro.txt";
    public static String CONNECT_MESSAGE="Please connect to Internet to complete the installation";

    private static String CDNID_FILE ="$$$cdnid.txt";

    /**
     * Set by checkConnectivity from the active network; checkAccessibility derives accessibility
     * from it.
     */
    public enum Connectivity {NO_CONNECTIVITY, WI_FI_CONNECTIVITY, CELLULAR_CONNECTIVITY};
    private enum Accessibility {NO_INTERNET_ACCESS, HAS_INTERNET_ACCESS};

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    public Connectivity connectivity;
    public Accessibility accessibility;
    /**
     * INITIAL until a local manifest shows progress, DOWNLOADING_REQUIRED and
     * DOWNLOADING_LIVESEGMENTS while workers run, ALL_DOWNLOADED after each pass; isDownloading
     * reports only the live pass.
     */
    public enum State {INITIAL, REQUIRED_DOWNLOADED, ALL_DOWNLOADED, DOWNLOADING_REQUIRED, DOWNLOADING_LIVESEGMENTS, UPDATE_AVAILABLE};
    private State currentState=State.INITIAL;
    /**
     * Stamped by setHighPriority; downloadSuspended pauses instart downloads for one second after
     * it.
     */
    private static double lastLoadResourceTime;

    /**
     * Time of the last incremental check, in the seconds returned by Lepton.getTime, compared
     * against a minute interval times 60.
     */
    private static double lastCheckForIncrementalUpdateTime;
    private static AlertDialog alertDialog;
    private static final String DOWNLOAD_MESSAGE_0="       Please wait while we install";   // first installation
    private static final String DOWNLOAD_MESSAGE_1="       Please wait while we update"; // update
    public static String DOWNLOAD_MESSAGE;    // message shown in modal progress dialog
    
    /**
     * Guards loadIndexHtml(true) so that it loads the landing page only once; loadIndexHtml(false)
     * reloads regardless and also sets the flag.
     */
    private static boolean indexHtmlLoaded;

    /**
     * Download order of all manifest entries. Its monitor guards the claim flags and the
     * reordering done by the priority methods. loadManifest replaces it with a new vector.
     */
    private Vector<ContentManagerFile> manifestArray=null;
    /**
     * The same entries keyed by manifest filename, for lookups by path from fileExistsAndComplete,
     * setHighPriority and fileLengthFromManifest.
     */
    public Hashtable<String,ContentManagerFile> manifestHashtable=null;
    public byte []manifestBytes=null;
    /**
     * Filled by loadManifestForLeptonViewer with every manifest filename; fileExists answers from
     * it in viewer or instart mode.
     */
    private static HashSet<String> filesExist; // simple hash for content files (so full seeks on server are avoided)

    /**
     * Permission to download over cellular. Manifest loads set it true for their own requests and
     * restore it afterwards; update() clears it at the end.
     */
    private boolean CELLULAR_ALLOWED=true;
    private boolean askedAboutCellular = false;
    /**
     * Every DownloadWorker thread joins this group, so waitForWorkersToComplete and
     * startExtraWorker can count the live ones with activeCount.
     */
    private ThreadGroup threadGroup=new ThreadGroup("workers");
    /**
     * Each worker scans the shared manifestArray from index 0 and claims the next entry that is
     * not loaded, loading, blacklisted or interrupted and not out of retries. It downloads that
     * entry with loadURL and sets its flags from the result. The priority methods call restart
     * after moving entries to the front, so the scan resumes from index 0.
     */
    private static class DownloadWorker implements Runnable {
        public Thread thread;
        private boolean downloadRequired; // if true then only required files are downloaded
        private int j=0;
        /**
         * Volatile because other threads set it through restart(); run and the scan loop both read
         * it.
         */
        private volatile boolean restart=false;
        /**
         * Set when run returns; startExtraWorker reuses the slot of an ended worker.
         */
        private boolean ended;
        /**
         * The thread starts at once at minimum priority inside the given group, so activeCount
         * includes it as soon as the constructor returns.
         */
        DownloadWorker(ThreadGroup threadGroup,boolean required) {
            downloadRequired=required;
            thread=new Thread(threadGroup,this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        /**
         * Repeats a full scan when a restart arrived after the last pass finished; a restart
         * flagged during a scan is handled inside download by resetting the index.
         */
        public void run() {
            ended=false;
            Log.e(TAG,"Worker started ");
            while(true) {
                restart=false;
                download(thisContentManager.manifestArray);
                if(!restart) break;
            }
            Log.e(TAG,"Worker ended ");
            ended=true;
        }
        public void restart() {
            restart=true;
        }
        private void download(Vector<ContentManagerFile> manifestArray) {
            for(int i=0;i<manifestArray.size();i++) {
                // A restart moves this iteration to index 0, so the entries just moved to the
                // front are looked at first.
                if(restart) {
                    restart=false;
                    i=0;
                }
                // Live-pass workers wait here while live downloads are paused, unless in instart
                // or background mode; required-pass workers never enter this loop.
                while(!Lepton.INSTART_MODE && !downloadRequired && LIVE_SEGMENTS_STOPPED && !Lepton.RUNNING_IN_BACKGROUND) {
                    if(STOP_THREADS) return;
                    waitms(1000);
                }
                if(STOP_THREADS) return;
                // downloadSuspended is only true in instart mode, where it holds downloads during
                // model loading and shortly after resource or texture requests.
                while(downloadSuspended()) {
                    Log.d(TAG,"Downloading suspended");
                    waitms(1000);
                }
                ContentManagerFile manifestFile;
                // The checks and the claim happen under the vector lock, so another worker
                // scanning at the same time skips the entry once loading is set.
                synchronized(manifestArray) {
                    if(restart) continue;
                    manifestFile=manifestArray.elementAt(i);
                    if(manifestFile.loaded) {
                        continue;
                    }
                    if(manifestFile.loading) continue;
                    if(manifestFile.isBlacklisted()) continue;
                    if(manifestFile.interrupted) continue;
                    // A failed file is tried again on later scans until retryCount reaches 3.
                    // After the first failure the counter goes 1, 2, 3 on three further attempts,
                    // so four tries in all, each with up to three transport retries inside
                    // loadURL.
                    if(manifestFile.error && manifestFile.retryCount>=3) continue;
                    // The required pass skips live-segment files. The live pass has no such
                    // filter, so it also picks up required entries that are still unloaded.
                    if(downloadRequired && manifestFile.liveSegment!=null) continue;
                    if(!restart) manifestFile.loading=true;
                }
                // The counter rises before the attempt, so an entry that fails for the third time
                // in a row is skipped from then on.
                if(manifestFile.error) {
                    manifestFile.retryCount++;
                }

                // Outside production, names listed for simulated errors get a .sim suffix so the
                // server request fails; the suffix stays on the entry's filename.
                if(!Lepton.PRODUCTION && Lepton.SIMULATE_ERROR_ON_DOWNLOAD!=null) {
                    for(int n=0;n<Lepton.SIMULATE_ERROR_ON_DOWNLOAD.size();n++) {
                        if(manifestFile.filename.equals(Lepton.SIMULATE_ERROR_ON_DOWNLOAD.elementAt(n))) {
                            Log.e(TAG,"***** SIMULATED_ERROR_ON_DOWNLOAD for file "+manifestFile.filename);
                            manifestFile.filename+=".sim"; // produce erroneous filename for make 404 error
                        }
                    }
                }
                // In instart mode a worker gives up as soon as the shared accessibility field is
                // not HAS_INTERNET_ACCESS; terminateIfNoConnectivity refreshes it and may show the
                // connect message.
                if(Lepton.INSTART_MODE && thisContentManager.accessibility!=Accessibility.HAS_INTERNET_ACCESS) {
                    thisContentManager.terminateIfNoConnectivity();
                    Log.e(TAG,"***** Downloading thread ended due to no Internet access");
                    return;
                }
                // The filename serves as both the URL path and the target name. Passing a non-null
                // md5 name makes loadURL stream the body to disk and, after a 200 reply, write the
                // empty md5*name marker that loadManifest reads as loaded.
                thisContentManager.loadURL(manifestFile.filename,manifestFile.filename,manifestFile.md5,3,manifestFile,true);

                if(STOP_THREADS) return;
                // An interrupted transfer goes back to unloaded without counting as an error; the
                // scan skips it while interrupted stays set.
                if(manifestFile.interrupted) {
                    manifestFile.loaded=false;
                    manifestFile.loading=false;
                    manifestFile.error=false;
                }else {
                    // Success is judged only by the 200 status that loadURL stores in the entry.
                    // The counters are bumped under the vector lock because four workers update
                    // them.
                    if(manifestFile.httpStatusCode==200) {
                        manifestFile.loaded=true;
                        manifestFile.loading=false;
                        manifestFile.error=false;
                        manifestFile.retryCount=0;
                        synchronized(manifestArray) {
                            if(downloadRequired) {
                                requiredLoaded++;
                                if(!Lepton.INSTART_MODE) TerminalError.showProgress();
                            } else {
                                liveSegmentsLoaded++;
                            }
                        }
                    } else  {
                        // Any other status, including 0 when no response arrived, marks the entry
                        // as failed for the retry rule above.
                        manifestFile.loading=false;
                        manifestFile.error=true;
                    }
                }
            }
            j++;
        }
    }

    /**
     * Runs the network part of an incremental check off the caller's thread: refresh
     * accessibility, compare Last-Modified, then fire updateAvailable. In the viewer it returns at
     * once.
     */
    static class CheckForIncrementalUpdate extends Thread {
        public void run() {
            if(Lepton.LEPTON_VIEWER) return;
            Log.w(TAG,"CheckForIncrementalUpdate");
            thisContentManager.checkAccessibility(false);
            if(thisContentManager.accessibility==Accessibility.NO_INTERNET_ACCESS) return;
            if(thisContentManager.isUpdateAvailable()) {
                thisContentManager.postUpdateAvailable();
            }
        }
    }
    /**
     * Fires updateAvailable to the page from its own thread.
     */
    static class PostUpdateAvailable extends Thread {
        public void run() {
            Log.w(TAG,"PostUpdateAvailable");
            thisContentManager.postUpdateAvailable();
        }
    }

    /**
     * Must run before any file helper, since it sets BASE_DIR and APP_DIR. setCurrentDir then
     * picks the RootN folder, moving existing files into Root0 when none exists, and restoreAuth
     * reloads saved credentials into UI.
     */
    public static void setContext(Context context_) {
        context=context_;
        APP_DIR=BASE_DIR=context.getFilesDir().getAbsolutePath();
        Log.w(TAG,"BASE_DIR="+BASE_DIR);
        setCurrentDir();
        Log.w(TAG,"APP_DIR="+APP_DIR);
        restoreAuth();
    }

    /**
     * Both constructors go through startContentManagerQS; the default one starts the update
     * thread.
     */
    public ContentManagerQS() {
        startContentManagerQS(true);
    }

    public ContentManagerQS(boolean _do) {
        startContentManagerQS(_do);
    }

    /**
     * With _do true this registers the instance as thisContentManager and starts run() on a new
     * thread. When no manager exists yet and the viewer flag is set, nothing is registered or
     * started.
     */
    public void startContentManagerQS(boolean _do) {
        Log.w(TAG,"ContentManagerQS created");

        indexHtmlLoaded=false;
        if(thisContentManager==null) {
            if(!Lepton.LEPTON_VIEWER) {
                if(_do) {
                    thisContentManager= this;
                    thisContentManagerThread=new Thread(this);
                    thisContentManagerThread.start();
                }
            }
        }else {
            if(_do) {
                thisContentManager= this;
                thisContentManagerThread=new Thread(this);
                thisContentManagerThread.start();
            }
        }
    }

    /**
     * Persists BASE_URL into the QA URL file, then reads it back only to log it; failures are
     * printed and ignored.
     */
    public static void saveBASE_URL() {
        try {
            write(LEPTONQA_URL_FILE,BASE_URL.getBytes());
            Log.d(TAG,"URL saved: "+BASE_URL);
            byte[]b=loadFileBytes(LEPTONQA_URL_FILE);
            Log.d(TAG,"Old URL from LEPTONQA_URL_FILE="+(b!=null));
            if(b!=null) {
                String s=new String(b);
                Log.d(TAG,"BASE_URL saved into LEPTONQA_URL_FILE="+s);
            }
        }catch(Exception e) {e.printStackTrace(); }
    }
    /**
     * Rewrites the first occurrence of one host name in the saved URL file to another host and
     * saves it; a missing file or a URL without that host leaves everything unchanged.
     */
    public static void replaceBASE_URL() {
        byte[]b=loadFileBytes(LEPTONQA_URL_FILE);
        Log.d(TAG,"Old URL from LEPTONQA_URL_FILE="+((b==null)? null:b));
        if(b==null) return;
        String s=new String(b);
        if(s.contains("old-cdn.example")) {
            String s_=s.replaceFirst("old-cdn.example","apps.example");
            try {
                write(LEPTONQA_URL_FILE,s_.getBytes());
                Log.d(TAG,"URL saved: "+s_);
            }catch(Exception e) {e.printStackTrace(); }
        }
    }
    /**
     * Writes UI.AUTH_TOKEN and UI.AUTH_PORTAL into their $$$ files in APP_DIR; a null field throws
     * inside the try and is only printed.
     */
    public static void saveAuth() {
        try {
            write(AUTH_TOKEN_FILE,UI.AUTH_TOKEN.getBytes());
            Log.d(TAG,"AUTH_TOKEN saved");
            write(AUTH_PORTAL_FILE,UI.AUTH_PORTAL.getBytes());
            Log.d(TAG,"AUTH_PORTAL saved: "+UI.AUTH_PORTAL);
        }catch(Exception e) {e.printStackTrace(); }
    }
    /**
     * Loads both credentials back into UI; a missing file leaves the matching UI field as it was.
     */
    public static void restoreAuth() {
        byte []b; String s;
        try {
            b=loadFileBytes(AUTH_TOKEN_FILE);
            if(b!=null) {
                s=new String(b);
                UI.AUTH_TOKEN=s;
                Log.d(TAG,"AUTH_TOKEN rstored");
            }
            b=loadFileBytes(AUTH_PORTAL_FILE);
            if(b!=null) {
                s=new String(b);
                UI.AUTH_PORTAL=s;
                Log.d(TAG,"AUTH_PORTAL rstored: "+UI.AUTH_PORTAL);
            }
        }catch(Exception e) {e.printStackTrace(); }
    }

    /**
     * Picks the first existing directory among Root0 to Root9 under BASE_DIR as ROOT_DIR and
     * points APP_DIR at it. Container VR mode returns without changing the directories.
     */
    public static void setCurrentDir() {
        Log.e(TAG,"setCurrentDir Lepton.CONTAINERVR="+Lepton.CONTAINERVR);
        if(Lepton.CONTAINERVR) return;
        ROOT_DIR=null;
        for(int i=0;i<10;i++) {
            String dirName="Root"+i;
            File f=new File(BASE_DIR,dirName);
            if(f.exists()) {
                ROOT_DIR=dirName;
                Log.e(TAG,"Root found ROOT_DIR="+ROOT_DIR);
                break;
            }
        }
        // No RootN folder exists, so Root0 is created and every entry of BASE_DIR is moved into
        // it.
        if(ROOT_DIR==null) {
            Log.e(TAG,"Root dir not found");
            ROOT_DIR="Root0";
            APP_DIR=BASE_DIR+File.separator+ROOT_DIR;
            Log.e(TAG,"new APP_DIR="+APP_DIR);
            (new File(APP_DIR)).mkdir();
            copyContentsToNewRoot();
        }
        APP_DIR=BASE_DIR+File.separator+ROOT_DIR;
    }

    /**
     * An empty name keeps content directly in BASE_DIR; any other name becomes a subfolder,
     * created if missing.
     */
    public static void setCurrentContainerDir(String ROOT_DIR_) {
        ROOT_DIR=ROOT_DIR_;
        if(ROOT_DIR_.equals("")) {
            APP_DIR=BASE_DIR;
            return;
        }
        APP_DIR=BASE_DIR+File.separator+ROOT_DIR;
        Log.e(TAG,"new APP_DIR="+APP_DIR);
        File f=new File(APP_DIR);
        if(!f.exists()) {
            (new File(APP_DIR)).mkdir();
        }
    }
    /**
     * Moves each entry of BASE_DIR into APP_DIR by renaming, so file contents are not copied; the
     * result of each rename is not checked.
     */
    private static void copyContentsToNewRoot() {
        File f=new File(BASE_DIR);
        for(File f_: f.listFiles()) {
            File f__=new File(APP_DIR,f_.getName());
            f_.renameTo(f__);
            Log.e(TAG,f_.getName()+" moved to "+f__.getAbsolutePath());
        }
    }
    /**
     * Renames the current RootN directory to the next number modulo 10 and points APP_DIR at it,
     * so Root3 becomes Root4 and Root9 becomes Root0. Only the last character of ROOT_DIR is
     * parsed, which fits the Root0 to Root9 names chosen by setCurrentDir.
     */
    public static void swapCurrentDir() {
        if(Lepton.CONTAINERVR) return;
        setCurrentDir();
        String n=ROOT_DIR.substring(ROOT_DIR.length()-1);
        int n_=Integer.parseInt(n);
        n_=(n_+1)%10;
        String newRoot="Root"+n_;
        Log.w(TAG,"SWAP ROOT "+APP_DIR);
        (new File(APP_DIR)).renameTo(new File(BASE_DIR,newRoot));
        APP_DIR=BASE_DIR+File.separator+newRoot;
        Log.w(TAG,"SWAP ROOT swapped to "+APP_DIR);
    }
    /**
     * In app mode or container VR this is a disk check under APP_DIR after .. segments are
     * collapsed. In viewer or instart mode it answers from filesExist, loading the manifest on
     * first use, and names containing * count as present. The name is tried as given, then
     * relative to the document base URI when that differs from BASE_URL: with base URI
     * BASE_URL/tour, a.jpg is looked up as tour/a.jpg.
     */
    public static boolean fileExists(String filename) {
        if((!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) || Lepton.CONTAINERVR) return (new File(APP_DIR,sanitizeFilename(filename))).exists();
        // if running in LeptonViewer
        if(filename.indexOf("*")!=-1) return true; // return immediately if filename contains particular e.g. cfd/p.current*bin.gz
        if(thisContentManager.manifestBytes==null) {
            Log.d(TAG,"LeptonViewer loadManifestForLeptonViewer");
            loadManifestForLeptonViewer();
        }
        // The set is consulted when it has entries, or for any name not ending in .gif; an empty
        // set asked about a .gif falls through to true.
        if(filesExist!=null && (filesExist.size()!=0 || !filename.toLowerCase().endsWith(".gif"))) { // hack for .gif files
            boolean b=filesExist.contains(filename);
            if(b) return b; // check first absolute path
            String filename1;
            if(UI.DOCUMENT_BASE_URI==null || UI.DOCUMENT_BASE_URI.equals(BASE_URL)) {
                filename1=filename;
            }else {
                filename1=UI.DOCUMENT_BASE_URI.substring(BASE_URL.length()+1)+File.separator+filename;
            }
             b=filesExist.contains(filename1); // check relative path
            return b;
        }
        return true;
    }
    /**
     * True only when the name is a manifest key whose entry is marked loaded; unlike fileExists it
     * never touches the disk, and with no manifest parsed it returns false.
     */
    public static boolean fileExistsAndComplete(String filename) {
        if(thisContentManager.manifestHashtable==null) return false;
        ContentManagerFile mfile=thisContentManager.manifestHashtable.get(filename);
        if(mfile==null) return false;
        return mfile.loaded;
    }
    /**
     * In the viewer, chooses the primary, KTX or DDS manifest from the compression flags and
     * reloads it from the server. Otherwise it loads remotely only when nothing is parsed yet.
     * Either way it rebuilds filesExist from every entry name, with room for about 3000 names.
     */
    private static void loadManifestForLeptonViewer() {
        if(Lepton.LEPTON_VIEWER) {
            MANIFEST=MANIFEST_PRIMARY;
            if(!Lepton.FORCE_USE_PRIMARY_MANIFEST && Lepton.USE_COMPRESSED_TEXTURES) {
                if (Lepton.USE_ETC_COMPRESSION) {
                    MANIFEST = MANIFEST_KTX;
                    Log.w(TAG, "Using ETC1 compression");
                } else  {
                    Log.w(TAG,"Using DXT compression");
                    MANIFEST=MANIFEST_DDS;
                }
            }
            thisContentManager.loadRemoteManifest();
        }
        if(thisContentManager.manifestArray==null) {
            thisContentManager.loadRemoteManifest();
        }
        filesExist =new HashSet<String>(3000);
        for(int i=0;i<thisContentManager.manifestArray.size();i++) {
            ContentManagerFile manifestFile=thisContentManager.manifestArray.elementAt(i);
            filesExist.add(manifestFile.filename);
        }
    }
    /**
     * True only during the live pass; the required pass reports false.
     */
    public static boolean isDownloading() {
        return (thisContentManager!=null && (thisContentManager.currentState==State.DOWNLOADING_LIVESEGMENTS));
    }
    public static boolean isAllDownloaded() {
        return (thisContentManager!=null && thisContentManager.currentState==State.ALL_DOWNLOADED);
    }
    public static boolean isInitializing() {
        return (thisContentManager!=null && thisContentManager.currentState==State.INITIAL);
    }
    public static boolean isWaitingForInternet() {
        return (thisContentManager!=null && thisContentManager.accessibility== Accessibility.NO_INTERNET_ACCESS);
    }
    /**
     * Returns false, meaning consistent, when MD5 checking is off or no MD5 is given, and true
     * when the digest cannot be computed. Otherwise it compares the lowercase hex of b with md5
     * lowercased, so letter case in the manifest does not matter.
     */
    public static boolean isMD5Inconsistent(byte []b,String md5) {
        if (!Lepton.ACTUAL_MD5) return false;
        if(md5==null) return false;
        String actualMD5=null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            actualMD5=digestString(md.digest(b));
        }catch(Exception e) {System.err.println(e);return true;}
        if(!actualMD5.equals(md5.toLowerCase())) {
            System.err.println("actual md5="+actualMD5+" md5="+md5);
        }
        return !actualMD5.equals(md5.toLowerCase());
    }
    /**
     * Each byte becomes two lowercase hex digits, padded with a leading 0, so the bytes 0x0A and
     * 0xFF give 0aff.
     */
    public static String digestString(byte[] digest) {
        StringBuffer s=new StringBuffer(32);
        for(int i=0;i<digest.length;i++) {
            int code=(0xff & (int)digest[i]);
            String hex=Integer.toHexString(code);
            if(hex.length()==1) s.append("0");
            s.append(hex);
        }
        return s.toString();
    }
    /**
     * No binding is offered; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        Log.w(TAG,"Service created");
        super.onCreate();
        // The service is being created
    }
    /**
     * Only the first start command takes effect: it registers this service, starts the update
     * thread when BASE_URL is already known, and refreshes connectivity. START_NOT_STICKY tells
     * Android not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int how, int startId) {
        Log.d(TAG,"*************************************");
        Log.d(TAG,"* ContentManager onStartCommand     *");
        Log.d(TAG,"*************************************");
        if(Lepton.SERVICE_STARTED) {
            Log.d(TAG,"*********** IGNORED ************");
            return START_NOT_STICKY;
        }
        Lepton.SERVICE_STARTED =true;
        thisContentManager= this;
        if(BASE_URL!=null) {
            startThread();
        }
        checkConnectivity();
        return START_NOT_STICKY;
    }
    /**
     * liveSegmentsPause and liveSegmentsResume set the flag that makes live-pass workers idle;
     * downloads already in progress are not interrupted by it.
     */
    static public void liveSegmentsPause() {
        Log.d(TAG,"**** Downloading of live segments paused");
        LIVE_SEGMENTS_STOPPED=true;
    }
    static public void liveSegmentsResume() {
        Log.d(TAG,"**** Downloading of live segments resumed");
        LIVE_SEGMENTS_STOPPED =false;
    }
    /**
     * Clears STOP_THREADS and starts run() only when no service thread is recorded; run clears
     * thisContentManagerThread near its end, so a later call can start a new one.
     */
    public void startThread() {
        STOP_THREADS=false;
        askedAboutCellular=false;
        Log.e(TAG,"startThread thisContentManagerThread="+thisContentManagerThread);
        if(thisContentManagerThread==null) {
            thisContentManagerThread=new Thread(this); // start ContentManager thread
            thisContentManagerThread.start();
        }
    }
    /**
     * Signals the stop, then joins each worker and the service thread. Joins have no timeout, so
     * this returns once every thread has reached a STOP_THREADS check or finished. It then clears
     * the flag and the byte counter so the next start counts from zero.
     */
    public static void stopThreads() {
        STOP_THREADS=true;
        try {
            for(int i=0;i<workers.length;i++) {
                if(workers[i]!=null) {
                    workers[i].thread.join();
                }
            }
            if(thisContentManagerThread!=null) {
                Log.d(TAG,"thisContentManagerThread.join()");
                thisContentManagerThread.join();
            }
        }catch(InterruptedException e){}
        Log.e(TAG,"***** ALL THREADS STOPPED *****");
        STOP_THREADS=false;
        requiredLoadedBytes=0;
        thisContentManagerThread=null;
    }
    /**
     * Rounds the byte ratio to a whole percent: 250 of 1000 bytes gives 25.0 plus 0.5, cast to 25.
     * With requiredCountBytes 0 the float division gives NaN, cast to 0, or infinity, cast to
     * Integer.MAX_VALUE.
     */
    public static int getTotalPercent() {
        if(isAllDownloaded()) return 100;
        return (int)(requiredLoadedBytes*100.0f/requiredCountBytes+0.5f);
    }
    /**
     * Shows the install text while no required file is loaded, and the update text otherwise.
     */
    private void setDownloadMessage() {
        if (requiredLoaded==0) {
            DOWNLOAD_MESSAGE=DOWNLOAD_MESSAGE_0;
        }else {
            DOWNLOAD_MESSAGE=DOWNLOAD_MESSAGE_1;
        }
    }
    public synchronized void liveStop() {
        LIVE_SEGMENTS_STOPPED=true;
    }
    /**
     * Records the request in LIVE_CHECK so that the end of the live pass reports no further live
     * updates, and passes it on to LiveSegments.
     */
    public synchronized void liveCheck() {
        LIVE_CHECK=true;
        LiveSegments.liveCheck();
    }

    /**
     * Fetches MANIFEST from BASE_URL with up to five attempts into a buffer that grows as needed.
     * On failure it shows a terminal data error naming the file and returns null.
     */
    public static byte[] loadManifestBytes() {
        byte []b=thisContentManager.loadURL(MANIFEST);
        if(b==null) { // can't download
            Log.e(TAG,"***** Can't load manifest "+MANIFEST+" from "+BASE_URL+"/"+MANIFEST);
            TerminalError.show("Can't load manifest file: "+MANIFEST,"Data Error",true);
            return null;
        }
        Log.d(TAG,"***** Remote manifest loaded: "+MANIFEST+" "+b.length+" bytes");
        return b;
    }
    public static void deleteManifestNameFile() {
        (new File(APP_DIR,MANIFEST_NAME_FILE)).delete();
    }
    /**
     * Picks the manifest variant by probing the server. A probe passes when the reply has at least
     * 1024 bytes and is neither an HTML page nor a No such file message. With compressed textures
     * it prefers ASTC when supported and probed, then KTX when ETC is supported, otherwise DDS. On
     * phones a phone-specific variant may replace that choice. Cellular use is allowed for the
     * probes and restored at the end.
     */
    public static void selectManifestFile() {
        if(BASE_URL==null) return;
        Log.w(TAG,"selectManifestFile() "+Lepton.USE_COMPRESSED_TEXTURES+" "+Lepton.USE_ASTC_COMPRESSION+" "+Lepton.USE_ETC_COMPRESSION);
        byte []b;
        String defaultManifest;
        boolean manifestAvalable=false;
        MANIFEST=MANIFEST_PRIMARY;
        // A forced primary manifest skips all probing and leaves CELLULAR_ALLOWED untouched.
        if(Lepton.FORCE_USE_PRIMARY_MANIFEST) return;
        if(Lepton.USE_COMPRESSED_TEXTURES) {
            defaultManifest=MANIFEST_ASTC;
            Log.e(TAG,"Lepton.CONTAINERVR="+Lepton.CONTAINERVR+" defaultManifest="+defaultManifest);
            b=thisContentManager.loadURL(defaultManifest,1);
            Log.e(TAG,"manifest loaded: "+defaultManifest);
            if(b==null) Log.e(TAG,"ASTC manifest not found! MANIFEST_PHONE_ASTC="+MANIFEST_ASTC);
            if(b!=null) {
                String s=new String(b);
                if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                    manifestAvalable = true;
                }
            }
            if (Lepton.USE_ASTC_COMPRESSION && manifestAvalable) {
                MANIFEST=MANIFEST_ASTC;
                Log.w(TAG, "Using ASTC compression");
            }else if (Lepton.ETC_SUPPORTED) {
                Lepton.USE_ETC_COMPRESSION = true;
                MANIFEST=MANIFEST_KTX;
                Log.w(TAG, "Using ETC1 compression");
            }else {
                Log.w(TAG,"Using DXT compression");
                MANIFEST=MANIFEST_DDS;
            }
        }

        boolean CELLULAR=thisContentManager.CELLULAR_ALLOWED;
        thisContentManager.CELLULAR_ALLOWED =true;
        // Refreshes access before the phone probes; when offline during installation this hides
        // the progress dialog and shows the connect message.
        thisContentManager.terminateIfNoConnectivity();
        if(Lepton.isAndroidPhone()) {
            if(MANIFEST.equals(MANIFEST_ASTC)) {
                defaultManifest=MANIFEST_PHONE_ASTC;
                b=thisContentManager.loadURL(MANIFEST_PHONE_ASTC,1);
                if(b==null) {
                    Log.w(TAG,"Special phone ASTC manifest is not available");
                }else {
                    String s=new String(b);
                    if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                        MANIFEST = defaultManifest;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            }else if(MANIFEST.equals(MANIFEST_KTX)) {
                defaultManifest=MANIFEST_PHONE_KTX;
                b=thisContentManager.loadURL(MANIFEST_PHONE_KTX,1);
                if(b==null) {
                    Log.w(TAG,"Special phone KTX manifest is not available");
                }else {
                    String s=new String(b);
                    if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                        MANIFEST = defaultManifest;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            }else if(MANIFEST.equals(MANIFEST_DDS)) {
                // A passing phone DDS probe still leaves MANIFEST set to the general DDS name.
                b=thisContentManager.loadURL(MANIFEST_PHONE_DDS,1);
                if(b==null) {
                    Log.w(TAG,"Special phone DDS manifest is not available");
                }else {
                    String s=new String(b);
                    if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                        MANIFEST = MANIFEST_DDS;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }

            }else if(MANIFEST.equals(MANIFEST_PRIMARY)) {
                defaultManifest=MANIFEST_PHONE;
                b=thisContentManager.loadURL(MANIFEST_PHONE,1);
                if(b==null) {
                    Log.w(TAG,"Special phone manifest is not available");
                }else {
                    String s=new String(b);
                    if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                        MANIFEST = defaultManifest;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }

            }
        }
        if(MANIFEST.equals(MANIFEST_PHONE)) {
            b=thisContentManager.loadURL(MANIFEST_PHONE,1);
            if(b==null) {
                Log.w(TAG,"Special phone manifest is not available");
            }else {
                String s=new String(b);
                if (!s.contains("<HTML>") && !s.startsWith("No such file") && b.length>=1024) {
                    MANIFEST = MANIFEST_PRIMARY;
                    Log.w(TAG, "Load phone manifest " + MANIFEST);
                }
            }

        }
        if(!MANIFEST.equals(MANIFEST_PRIMARY)) { // check for existence of special manifest
            b=thisContentManager.loadURL(MANIFEST,1);
            if(b==null) { // no manifest => load common
                Log.w(TAG,"Special manifest "+MANIFEST+" is not available");
                MANIFEST=MANIFEST_PRIMARY;
            }
        }
        thisContentManager.CELLULAR_ALLOWED=CELLULAR;
    }
    public synchronized void resetLiveCheck() {
        LIVE_CHECK=false;
    }
    /**
     * During the live pass, moves every pending file of segment dir to the front of manifestArray
     * and restarts all workers so they rescan from index 0. Matches are moved one at a time to
     * index 0, so x1 then x2 end up as x2, x1.
     */
    public synchronized void livePriority(String dir) { // dir is a live segment name
        if(thisContentManager.currentState!=State.DOWNLOADING_LIVESEGMENTS) return;
        int affected=0;
        synchronized(thisContentManager.manifestArray) {
            for(int i = 0; i< thisContentManager.manifestArray.size(); i++) {
                ContentManagerFile manifestFile=thisContentManager.manifestArray.elementAt(i);
                // highPriority is cleared on every entry visited, so only the latest requested
                // segment stays marked.
                manifestFile.highPriority=false;
                if(manifestFile.loaded) continue;
                if(manifestFile.loading) continue;
                if(manifestFile.isBlacklisted()) continue;
                if(manifestFile.interrupted) continue;
                if(!dir.equals(manifestFile.liveSegment)) continue; // required files have no segment
                thisContentManager.manifestArray.remove(manifestFile);
                thisContentManager.manifestArray.add(0, manifestFile);
                Log.w(TAG, "Move forward "+manifestFile.filename);
                manifestFile.highPriority=true;
                affected++;
            }
            for(int i = 0; i< workers.length; i++) workers[i].restart();
        }
        Log.w(TAG, "livePriority("+dir+") "+affected+" files affected");
    }
    /**
     * Moves one pending file to the front and restarts the workers. A file already marked high
     * priority is left in place, so repeated requests for the same name do not reshuffle the list.
     * It also stamps lastLoadResourceTime, which pauses instart downloads for one second through
     * downloadSuspended.
     */
    public void setHighPriority(String filename) {
        if(thisContentManager.manifestHashtable==null) return;
        synchronized(thisContentManager.manifestArray) {
            ContentManagerFile mfile=thisContentManager.manifestHashtable.get(filename);
            if(mfile==null) return;
            if(mfile.loaded) return;
            if(mfile.loading) return;
            if(mfile.isBlacklisted()) return;
            if(mfile.interrupted) return;
            if(mfile.highPriority) return;
            thisContentManager.manifestArray.remove(mfile);
            thisContentManager.manifestArray.add(0, mfile);
            Log.w(TAG, "***** Set High priority: Move forward "+mfile.filename);
            mfile.highPriority=true;
            if(workers!=null) {
                for (int i = 0; i < workers.length; i++) {
                    if(workers[i]!=null)workers[i].restart();
                }
            }
            lastLoadResourceTime=Lepton.getTime();
        }
    }
    /**
     * Moves every pending file under a name prefix to the front and restarts the workers, which
     * then scan from index 0; as in livePriority, the moved files end up in reverse order.
     */
    public void setHighPriorityDir(String name) {
        if(thisContentManager.manifestArray==null) return;
        Log.w(TAG, "***** Set High priority to dir "+name);
        synchronized(thisContentManager.manifestArray) {
            for(int i = 0; i< thisContentManager.manifestArray.size(); i++) {
                ContentManagerFile mfile=thisContentManager.manifestArray.elementAt(i);
                if(mfile.loaded) continue;
                if(mfile.loading) continue;
                if(mfile.isBlacklisted()) continue;
                if(mfile.interrupted) continue;
                // This is a plain string prefix test, so the name a also matches files under ab/.
                if(!mfile.filename.startsWith(name)) continue;
                thisContentManager.manifestArray.remove(mfile);
                thisContentManager.manifestArray.add(0, mfile);
                Log.w(TAG, "***** Set High priority: Move forward "+mfile.filename);
                mfile.highPriority=true;
            }
            if(workers!=null) {
                for (int i = 0; i < workers.length; i++) {
                    if(workers[i]!=null) {
                        workers[i].restart();
                        Log.w(TAG, "***** Set High priority restart worker");
                    }
                }
            }
        }
    }
    /**
     * Refreshes access. When offline while still installing (initial state, required pass or
     * instart mode) it hides the progress dialog and calls TerminalError.show with
     * CONNECT_MESSAGE. Both branches clear the VR waiting-for-connectivity flag.
     */
    public void terminateIfNoConnectivity() {
        checkAccessibility(false);
        if(accessibility==Accessibility.NO_INTERNET_ACCESS) {
            if(currentState==State.INITIAL || currentState == State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE) {
                TerminalError.hideProgressDialog();
                TerminalError.show(CONNECT_MESSAGE);
            }
            
            if(LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR) {
                LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR=false;
            }
        }else {
            if(LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR) {
                LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR=false;
            }
        }
    }
    /**
     * Estimates the remaining download in megabytes, skipping loaded files, files of optional
     * segments (status -1) and .bin files other than geometry_raw. With KEEP_GZIPPED, .ktx counts
     * at half and geometry_raw .bin at a quarter of the manifest size.
     */
    private float mbsToDownload() {
        float bytes=0;
        float mbs=0;
        for(int i = 0; i< manifestArray.size(); i++) {
            ContentManagerFile manifestFile=manifestArray.elementAt(i);
            if(manifestFile.loaded) continue;
            if(manifestFile.liveSegment!=null && LiveSegments.getSegmentStatus(manifestFile.liveSegment)==-1) continue; // optional segment
            if (Lepton.KEEP_GZIPPED) {
                if (manifestFile.filename.endsWith(".ktx")) bytes=manifestFile.fileLengthFromManifest*0.5f;
                else if (manifestFile.filename.endsWith(".bin")) {
                    if (!manifestFile.filename.contains("geometry_raw")) continue;
                    bytes=manifestFile.fileLengthFromManifest*0.25f;
                }
                else bytes=manifestFile.fileLengthFromManifest;
            }else {
                if (manifestFile.filename.endsWith(".bin") && !manifestFile.filename.contains("geometry_raw")) continue;
                bytes=manifestFile.fileLengthFromManifest;
            }
            mbs+=bytes;
        }
        // Truncates to one decimal: 3,500,000 bytes is 3.338 MB, times 10 is 33.38, cut to 33,
        // giving 3.3.
        mbs=(int)(mbs/1024.0f/1024.0f*10)/10.0f;
        Log.d(TAG,"***** MBs to download estimate is "+mbs+" MB");
        return mbs;
    }
    /**
     * Main service sequence. Update-initiated runs (user, live restore, custom QA URL, container
     * VR) fetch the remote manifest and update at once. Other runs take the starting state from
     * the local manifest, show the landing page early when all content is present, and wait for
     * BASE_URL. The Last-Modified check then decides between prompting, updating or resuming. Each
     * path then clears thisContentManagerThread and stops the service.
     */
    public void run() {
        double lt=Lepton.getTime();
        // This return leaves thisContentManagerThread set and the service running.
        if(Lepton.hasBeenStartedByCustomURL) return; // don't change content if started by custom URL
        Log.e(TAG,"***** ContentManagerQS thread started for "+ BASE_URL);
        if (USER_INITIATED_UPDATE || UPDATE_INITIATED_BY_LIVERESTORE || Lepton.hasBeenStartedByCustomURL_QA || Lepton.CONTAINERVR) {
            // Away from the cloud URL, MD5 checking is turned on only when QAMessage contains a
            // slash.
            if(!BASE_URL.equals(BASE_CLOUD_URL)) {
                 Lepton.ACTUAL_MD5=(Lepton.QAMessage().indexOf("/")!=-1);
            }
            Log.e(TAG,"Lepton.ACTUAL_MD5="+ Lepton.ACTUAL_MD5);
            Log.w(TAG,"USER_INITIATED_UPDATE");
            if (UPDATE_INITIATED_BY_LIVERESTORE) {
                CELLULAR_ALLOWED=true;
            }
            if (STOP_THREADS) return;
            waitForSupportedCompressions();
            if(STOP_THREADS) return;
            loadRemoteManifest();
            if (STOP_THREADS) return;
            update();
            if(STOP_THREADS) return;
            // Cleared before stopSelf, so that checkForIncrementalUpdate and initiateUpdate see no
            // running thread.
            thisContentManagerThread=null;
            checkForErrors();
            Log.e(TAG,"***** ContentManagerQS thread ended");
            thisContentManager.stopSelf(); // ContentManagerQS service stops itself
            Log.e(TAG,"***** ContentManagerQS Service stopped indexHtmlLoaded="+indexHtmlLoaded);
            UPDATE_INITIATED_BY_LIVERESTORE=false;
            USER_INITIATED_UPDATE=false;
            if(!indexHtmlLoaded) {
                loadIndexHtml(true); // this is done for Lepton.USER_INITIATED_UPDATE and Lepton.UPDATE_INITIATED_BY_LIVERESTORE
            }
            return;
        }
        boolean manifestLoadedFromLocal=false;
        if(currentState==State.INITIAL) {
            // On a cold start it waits up to 30 s for texture compression support to be known; if
            // it is not, the service stops without touching content.
            if(!waitForSupportedCompressions()) {
                thisContentManager.stopSelf(); // ContentManagerQS service stops itself
                thisContentManagerThread=null;
                Log.d(TAG,"***** ContentManager service stopped");
                return;
            }

            manifestLoadedFromLocal=determineInitialState(); // loading manifest from local file if needed
        }
        // When the state was already past INITIAL, determineInitialState was skipped, so a local
        // manifest is parsed here if one exists.
        if(!manifestLoadedFromLocal) {
            if(fileExists(MANIFEST)) {
                loadLocalManifest();
                manifestLoadedFromLocal=true;
            }
        }
        Log.d(TAG,"Local manifest loaded "+requiredLoaded+"/"+requiredCount+" "+liveSegmentsLoaded  +"/"+liveSegmentsCount+" currentState="+currentState);
        if(!manifestLoadedFromLocal) {
            terminateIfNoConnectivity();
        }
        if(currentState==State.ALL_DOWNLOADED && !Lepton.hasBeenStartedByCustomURL && !UPDATE_INITIATED_BY_LIVERESTORE) { // show canvas before downloading live content
            loadIndexHtml(true);
            waitms(2000);
        }

        // Without a base URL, a state with all required files present loads the index page, then
        // polls every 100 ms until another thread sets BASE_URL or a stop is requested.
        if(BASE_URL==null) { // we don't know base url yet
            if(currentState == State.REQUIRED_DOWNLOADED) {
                Lepton.ui.load(Lepton.INDEX_HTML);
            }
            while(true) {
                if(BASE_URL!=null) break;
                waitms(100);
                if(STOP_THREADS) return;
            }
        }else { // if BASE_URL!=null
            // Saves the known BASE_URL into the QA URL file on each such start.
            try{write(LEPTONQA_URL_FILE,BASE_URL.getBytes());
            }catch(Exception e) {e.printStackTrace();}
        }
        // now BASE_URL!=null
        if(currentState!=State.ALL_DOWNLOADED || Lepton.INSTART_MODE) {
            // A complete install skips the connectivity message unless instart mode is on.
            terminateIfNoConnectivity();
        }
        // When the remote manifest changed, QA runs update without a prompt. A complete install
        // otherwise only fires updateAvailable, leaving the update to initiateUpdate; an
        // incomplete one updates now.
        if(isUpdateAvailable()) {
            Log.e(TAG,"****** isUpdateAvailable() currentState="+currentState+" USER_INITIATED_UPDATE="+USER_INITIATED_UPDATE);
            if(Lepton.isLeptonQA() || Lepton.hasBeenStartedByCustomURL_QA) USER_INITIATED_UPDATE=true; // no prompt for LepronQA
            if(currentState==State.ALL_DOWNLOADED && !USER_INITIATED_UPDATE) {
                postUpdateAvailable();
            } else {
                // A user-initiated update must replace the manifest already parsed from disk,
                // because update() loads remotely only when manifestBytes is null.
                if(USER_INITIATED_UPDATE) {
                    loadRemoteManifest();
                }
                update();
            }
            USER_INITIATED_UPDATE=false;
            Lepton.hasBeenStartedByCustomURL_QA=false;
        }else {
            // No server change but content still incomplete: the remote manifest is reparsed, and
            // downloading resumes only if files are missing.
            if(currentState!=State.ALL_DOWNLOADED) {
                loadRemoteManifest();
                if(!isUpdateComplete()) update();
            }
        }
        checkForErrors();
        thisContentManagerThread=null;
        Log.e(TAG,"***** ContentManagerQS thread ended time="+(Lepton.getTime()-lt));
        thisContentManager.stopSelf(); // ContentManagerQS service stops itself

        UPDATE_INITIATED_BY_LIVERESTORE=false;

        LeptonRenderer.WAITING_FOR_UPDATE_VR=false; // when update finishes WAITING_FOR_UPDATE_VR becomes false
        Log.e(TAG,"***** ContentManagerQS Service stopped LeptonRenderer.WAITING_FOR_UPDATE_VR="+LeptonRenderer.WAITING_FOR_UPDATE_VR);
        RetroactiveCompression.compressAll();
        if(Lepton.VR_ENABLED && Lepton.DAYDREAM_DEVICE) Lepton.ALLOW_DAYDREAM_DEVICE =true;
        if (!indexHtmlLoaded) {
            loadIndexHtml(true);
        }
    }

    /**
     * Returns at once in QA, before content is complete or while the service thread runs. With
     * DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN it also returns within the configured interval: 10
     * minutes means any call within 600 s of the last one. The network work then runs on a
     * CheckForIncrementalUpdate thread.
     */
    public void checkForIncrementalUpdate() {
        Log.w(TAG,"checkForIncrementalUpdate "+thisContentManager.currentState);
        if(Lepton.isLeptonQA()) return;
        if(thisContentManager.currentState!=State.ALL_DOWNLOADED) return;
        if(thisContentManagerThread!=null) return;
        double currentTime=Lepton.getTime();
        if(Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN) {
            if(currentTime-lastCheckForIncrementalUpdateTime<Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES*60.0f) {
                return;
            }
        }
        lastCheckForIncrementalUpdateTime=currentTime;
        checkConnectivity();
        if(connectivity==Connectivity.NO_CONNECTIVITY) return;
        new CheckForIncrementalUpdate().start();
    }

    /**
     * Ignored while the service thread runs; otherwise it marks the update as user-initiated, so
     * run() reloads the manifest and updates without a prompt.
     */
    public static void initiateUpdate() {
        if(thisContentManagerThread!=null) return;
        USER_INITIATED_UPDATE=true;
        thisContentManager.startThread();
    }
    private void postUpdateAvailable() {
        UI.fireEvent("updateAvailable");
    }
    public static String ERROR_MAIL_TEXT="";
    /**
     * In production builds, collects up to seven failed or MD5-mismatched files into
     * ERROR_MAIL_TEXT with their URL, status, exception and up to 1000 bytes of any saved error
     * body, then shows one terminal error.
     */
    private void checkForErrors() {
        if(manifestArray==null) return;
        if(!Lepton.PRODUCTION) return;
        Log.d(TAG,"Check for errors ACTUAL_MD5="+Lepton.ACTUAL_MD5);
        byte [] b; String s;
        ERROR_MAIL_TEXT="Android application "+Lepton.APP_NAME+"\n\n";
        int errors=0;
        for(int i=0;i<manifestArray.size();i++) {
            ContentManagerFile manifestFile=manifestArray.elementAt(i);
            if(!(manifestFile.error || manifestFile.inconsistentMD5)) continue;
            // After seven reports the rest are skipped before their error flag is reset, so only
            // reported files get a clean status.
            if(errors>=7) continue;
            if(errors<7) {
                ERROR_MAIL_TEXT+="File Name: "+BASE_URL+"/"+manifestFile.filename+"\n";
                ERROR_MAIL_TEXT+="HTTP Status Code: "+manifestFile.httpStatusCode+"\n";
                if(manifestFile.exception!=null) {
                    ERROR_MAIL_TEXT+="Java Exception: "+manifestFile.exception+"\n";
                }
                if(manifestFile.inconsistentMD5) {
                    ERROR_MAIL_TEXT+="Actual MD5 is inconsistent with MD5 in manifest\n\n";
                    Log.e(TAG,"Incorrect MD5 of "+manifestFile.filename);
                }else {
                    b=null;
                    // The body is read back only for non-200 replies, because a streamed download
                    // stores the server's reply under the file's own name.
                    if(manifestFile.httpStatusCode!=200) {
                        b=loadFileBytes(manifestFile.filename);
                    }
                    if(b==null) {
                        ERROR_MAIL_TEXT+="HTTP Response: No Response\n\n";
                    }else {
                        int n=1000; if(b.length<1000) n=b.length;
                        s=new String(b,0,n);
                        ERROR_MAIL_TEXT+="HTTP Response:\n+"+s+"\n\n";
                    }
                }
            }
            manifestFile.error=false; // reset error status
            errors++;
        }
        if(errors>0) TerminalError.show2("A serious error occurred connecting to the content servers.");
    }
    /**
     * Saves the parsed manifest under MANIFEST along with its name, the app version and the remote
     * Last-Modified that isUpdateAvailable compares later. Outside container VR the Root directory
     * is then renamed to the next number, except in a live restore. A null Last-Modified throws
     * inside the try, so the rename is skipped and only a log line remains.
     */
    private void writeSystemFiles() {
        Log.d(TAG,"***** Re-write system files");
        try{
            write(MANIFEST, manifestBytes); // save manifest
            write(MANIFEST_NAME_FILE, MANIFEST.getBytes());
            write(LEPTON_VERSION_FILE, Version.VERSION.getBytes());
            write(LAST_MODIFIED_FILE, getLastModified(MANIFEST).getBytes());
            if(!Lepton.CONTAINERVR) {
                if(UPDATE_INITIATED_BY_LIVERESTORE) {
                    setCurrentDir(); // ROOT_DIR remains the same
                }else {
                    swapCurrentDir(); // move content to the next Root dir
                }
            }
        }catch(Exception e) {Log.e(TAG,"Exception on saving manifest: "+e.getMessage());
        }
    }

    /**
     * With immediate true it loads only the first time; with false it always reloads. Both mark
     * the page as loaded, and container VR never loads it.
     */
    public static void loadIndexHtml(boolean immediate) {
        if(Lepton.CONTAINERVR) return;
        if(!immediate || !indexHtmlLoaded) {
            indexHtmlLoaded=true;
            Lepton.ui.load(Lepton.INDEX_HTML);
        }
    }
    /**
     * Ensures a manifest is parsed, then runs the required pass under a modal progress dialog,
     * writes the system files and erases stale files. Live segments follow unless VR is active. In
     * instart mode the download runs behind a progress bar instead and ends with a ready notice,
     * or app termination in background, and a rebuilt webview.
     */
    private void update() {
        Log.d(TAG,"***** Update started INSTART_ENABLED="+Lepton.INSTART_ENABLED);
        if(Lepton.INSTART_ENABLED) {
            RetroactiveCompression.stop();
        }
        if(manifestBytes==null) loadRemoteManifest();
        if(manifestBytes==null) return; // manifest can't be loaded: nothing to update
        // Instart mode starts only when something is missing. Stale files are erased before the
        // page loads, and filesExist is filled from the manifest, since fileExists answers from
        // that set in this mode.
        if(Lepton.INSTART_ENABLED && (requiredLoaded<requiredCount || liveSegmentsLoaded<liveSegmentsCount)) {
            Log.d(TAG,"INSTART_MODE load "+Lepton.INDEX_HTML);
            Lepton.INSTART_MODE =true;
            eraseUnusedAndModified();
            loadIndexHtml(false);
            Log.d(TAG,"INSTART_MODE load "+Lepton.INDEX_HTML+" done");
            getInstartBytes();
            loadManifestForLeptonViewer();
            waitms(1000);
            InstartProgressbar.show();
            waitms(100);
        }
        if (requiredLoaded < requiredCount) { // download required
            setDownloadMessage();
            if(!Lepton.INSTART_MODE) TerminalError.showProgressDialog();
            updateRequired();
            // System files are written only after a required pass that was not stopped, so a
            // stopped install keeps the previous saved Last-Modified.
            if(!STOP_THREADS) writeSystemFiles();
            if(!Lepton.INSTART_MODE) TerminalError.hideProgressDialog();
            if(!STOP_THREADS && !Lepton.INSTART_MODE) { // don't erase when Lepton was stopped
                eraseUnusedAndModified();
            }
        }else { // required files are downloaded, so update system files
            writeSystemFiles();
        }
        Log.w(TAG,"UPDATE_INITIATED_BY_LIVERESTORE="+UPDATE_INITIATED_BY_LIVERESTORE+" ContentManagerQS.requiredLoadedBytes="+ ContentManagerQS.requiredLoadedBytes+" requiredCount="+ ContentManagerQS.requiredCount);
        if(!Lepton.INSTART_MODE && !UPDATE_INITIATED_BY_LIVERESTORE) loadIndexHtml(false); // show landing page
        // Live segments are skipped while VR mode is active or while the headset device flag is
        // set.
        if(!STOP_THREADS && !(Lepton.VR_ENABLED && (VR.ACTIVE || Lepton.OCULUS_DEVICE))) {
            updateLiveSegments(); // download live segments
            if(UPDATE_INITIATED_BY_LIVERESTORE) {
                liveCheck();
                UPDATE_INITIATED_BY_LIVERESTORE=false;
            }
        }else {
            Log.w(TAG,"***** Update of live segments skipped!");
        }
        // Cellular permission and the cellular question reset after every update, so the next run
        // starts without them.
        CELLULAR_ALLOWED=false;
        askedAboutCellular =false;
        if (Lepton.INSTART_MODE && !Lepton.CONTAINERVR) {
            Lepton.INSTART_MODE =false;
            InstartProgressbar.hide();
            if(!STOP_THREADS) {
                if(Lepton.RUNNING_IN_BACKGROUND) {
                    Lepton.activity.terminate();
                }else {
                    TerminalError.showWarningAndWait("Ready", "Now Ready for Offline Use" , "OK");
                }
            }
            
            if(Lepton.MODEL != null) {
                LeptonRenderer.unload3DModel();
            }
            if(viewerCache!=null) viewerCache.clear();
            Lepton.RECREATE_WEBVIEW=true;
            loadIndexHtml(false); // reload canvas
        }
        Log.d(TAG,"***** Update ended");
    }
    /**
     * Runs the required pass with four workers and blocks until all have exited, then sets
     * ALL_DOWNLOADED even if some files failed; failures surface later through checkForErrors.
     * When configured as a VR client it then opens the Bluetooth menu or a VR_Client.
     */
    private void updateRequired() {
        currentState=State.DOWNLOADING_REQUIRED;
        startWorkers(true);
        waitms(1000);
        waitForWorkersToComplete(); // workers are started with downloadRequired=true (only required)
        Log.d(TAG,"updateRequired ended");
        LeptonRenderer.WAITING_FOR_UPDATE_VR=false;
        thisContentManager.currentState=State.ALL_DOWNLOADED;
        
        if(Lepton.VR_CLIENT) {
            if(Lepton.BLUETOOTH_ENABLED) {
                Bluetooth.connectionMenu();
            }else {
                new VR_Client();
            }
        }
    }
    private void updateLiveSegments() {
        currentState=State.DOWNLOADING_LIVESEGMENTS;
        startWorkers(false);
        waitms(1000);
        waitForWorkersToComplete(); // workers are started with downloadRequired=false (only live)
        currentState= State.ALL_DOWNLOADED;
        // Reports to the page that no live updates remain, but only when liveCheck asked for it.
        if(LIVE_CHECK) {
            Log.w(TAG,"lepton.fireEvent(\"hasLiveUpdates(false)\");");
            UI.execute("lepton.fireEvent(\"hasLiveUpdates(false)\");");
        }
        Log.d(TAG,"updateLiveSegments ended");
    }
    /**
     * Puts a fresh worker of the given kind into every slot; the earlier worker objects are
     * dropped from the array, and their threads are not stopped here.
     */
    private void startWorkers(boolean downloadRequired) {
        for(int i=0;i<WORKERS_COUNT;i++) {
            workers[i]=new DownloadWorker(threadGroup,downloadRequired);
        }
    }
    /**
     * Polls every 2 s, logging every tenth second, until the worker group has no live threads.
     * During installation it rechecks access on each poll.
     */
    private void waitForWorkersToComplete() {
        for(int j=0;;j++) {
            waitms(2000);
            if(j%5==0) Log.w(TAG,"Waiting for "+threadGroup.activeCount()+" workers to complete CONNECTION_LOST="+CONNECTION_LOST);
            if(currentState==State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE) terminateIfNoConnectivity();
            // see if connection was lost
            if(CONNECTION_LOST>0) {
                // A worker reported a lost connection. This loop checks access each second, shows
                // the lost-access dialog once, and breaks only when access is back and cellular
                // use is allowed if cellular is the link. The lost count then moves into
                // CONNECTION_RESTORED, releasing every waiter.
                Log.e(TAG,"*********************************************");
                Log.e(TAG,"******** LOST CONNECTION DETECTED ***********");
                Log.e(TAG,"*********************************************");
                String msg="Please connect to Internet to complete the installation";
                while(true) {
                    if (STOP_THREADS) return;
                    waitms(1000);
                    checkAccessibility(true);
                    if(msg!=null && accessibility==Accessibility.NO_INTERNET_ACCESS && connectivity==Connectivity.NO_CONNECTIVITY && Lepton.MODEL==null && !Lepton.RUNNING_IN_BACKGROUND) { // if VR model is loading or ins background then don't show dialog
                        showInternetLostMessage(msg);   // show message only once
                        msg=null;
                    }
                    if(accessibility==Accessibility.NO_INTERNET_ACCESS) continue;
                    // at this point Internet Access has restored and it was user who allowed/denied 3G
                    if(connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED) continue;
                    break;
                }
                // The swap happens under the same class lock the waiters use, so none of them sees
                // a half-updated pair.
                synchronized(ContentManagerQS.class) {
                    CONNECTION_RESTORED =CONNECTION_LOST;
                    CONNECTION_LOST=0;
                }
            }
            if(threadGroup.activeCount()<=0) break;
        }
        Log.d(TAG,"waitForWorkersToComplete ended");
    }

    /**
     * When the dialog call returns true the activity is terminated and the service stopped;
     * otherwise the workers keep waiting for access.
     */
    private void showInternetLostMessage(String msg) {
        Log.e(TAG,"******** showInternetLostMessage() ***********");
        if(TerminalError.showDialogAndWait("Lost Internet Access",msg,"Download Later","Exit")) {
            Lepton.activity.terminate();
            stopSelf();
        }
    }
 
    /**
     * Sleeps the calling thread; an interrupt ends the sleep early without being reported.
     */
    static public void waitms(long millis){
        try{Thread.sleep(millis);}catch(InterruptedException e){}
    }
    /**
     * Container VR forces ASTC and marks support as known. Otherwise it polls every 0.5 s, logging
     * every 20 polls, until SUPPORTED_COMPRESSION_DETERMINED is set, and returns false after 30 s
     * or on stop. On success it selects the manifest variant.
     */
    private boolean waitForSupportedCompressions() {
        if(Lepton.CONTAINERVR) {
            Lepton.USE_COMPRESSED_TEXTURES=true;
            Lepton.USE_ASTC_COMPRESSION=true;
            Lepton.SUPPORTED_COMPRESSION_DETERMINED=true;
            if (Lepton.CONTAINERVR) {
                Lepton.ASTC_SUPPORTED = true;
                Lepton.ETC_SUPPORTED = true;
            }
            selectManifestFile();
            return true;
        }

        double t=Lepton.getTime();
        int n=0;
        while(true) {
            if(!Lepton.SUPPORTED_COMPRESSION_DETERMINED) {
                if((n++)%20==0)  Log.w(TAG,"waitForSupportedCompressions");
                if (STOP_THREADS) return false;
                waitms(500);
                if(Lepton.getTime()-t>30) return false; // wait max. 30 seconds - in absolutely wrong case
                continue;
            }
            break;
        }
        Log.d(TAG,"waitForSupportedCompressions ended");
        selectManifestFile(); // select manifest file accordingly to parameters USE_COMPRESSED_TEXTURES, USE_ASTC_COMPRESSION, USE_ETC_COMPRESSION
        return true;
    }
    /**
     * Maps the active network to three states: none when absent or not connected, Wi-Fi for Wi-Fi
     * and WiMAX, and cellular for any other connected type. SIMULATE_3G reports Wi-Fi as cellular
     * so the cellular path can be tested.
     */
    public void checkConnectivity() {
        if(Lepton.context==null) {
            connectivity= Connectivity.NO_CONNECTIVITY;
            return;
        }
        if(connectivityManager==null) { // set last, so a thread that finds it set finds both
            wifiManager =(WifiManager)Lepton.context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager=(ConnectivityManager) Lepton.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        }
        NetworkInfo ni=connectivityManager.getActiveNetworkInfo();
        if(ni==null) {
            connectivity = Connectivity.NO_CONNECTIVITY;
        }else if(!ni.isConnected()) {
            connectivity = Connectivity.NO_CONNECTIVITY;
        }
        else {
            int t=ni.getType();
            if(t==ConnectivityManager.TYPE_WIFI || t==ConnectivityManager.TYPE_WIMAX) {
                connectivity=Connectivity.WI_FI_CONNECTIVITY;
                if(Lepton.SIMULATE_3G) connectivity=Connectivity.CELLULAR_CONNECTIVITY;
            }
            else {
                connectivity=Connectivity.CELLULAR_CONNECTIVITY; // could be TYPE_MOBILE, TYPE_MOBILE_DUN, TYPE_MOBILE_HIPRI etc.
            }
        }
    }
    /**
     * Access is derived from connectivity alone; the argument only appears in the log.
     */
    public void checkAccessibility(boolean userInitiated) {
        checkConnectivity();
        Log.e(TAG, "checkAccessibility called connectivity="+connectivity +" CELLULAR_ALLOWED="+CELLULAR_ALLOWED+" askAboutCellular="+userInitiated);
        if(connectivity== Connectivity.NO_CONNECTIVITY) accessibility = Accessibility.NO_INTERNET_ACCESS;
        else {
            accessibility = Accessibility.HAS_INTERNET_ACCESS;
        }
    }

    /**
     * With a local manifest it parses it and sets ALL_DOWNLOADED, REQUIRED_DOWNLOADED or INITIAL
     * from the recounted totals, returning whether a manifest was parsed.
     */
    private boolean determineInitialState() {
        boolean manifestLoadedFromLocal=false;
        boolean b=fileExists(MANIFEST);
        currentState=State.INITIAL;
        if(b) {
            loadLocalManifest();
            manifestLoadedFromLocal=true;
            // check following: update complete
            if(isUpdateComplete()) {
                currentState=State.ALL_DOWNLOADED;
            }else if(requiredCount==requiredLoaded) {
                currentState=State.REQUIRED_DOWNLOADED;
            }else {
                currentState=State.INITIAL;
            }
        }
        return manifestLoadedFromLocal;
    }
    /**
     * Recounts all progress counters from the loaded flags: required entries add to the file and
     * byte totals, live entries add to the file totals unless blacklisted. With 10 of 10 required
     * loaded and 4 of 5 live loaded it returns false. With no manifest every counter becomes 0 and
     * it returns false.
     */
    private boolean isUpdateComplete() {
        liveSegmentsLoaded=0;
        liveSegmentsCount=0;
        requiredLoaded=0;
        requiredCount=0;
        requiredLoadedBytes=0;
        requiredCountBytes=0;
        if(manifestArray==null) return false;
        for(int i=0;i<manifestArray.size();i++) {
            ContentManagerFile manifestFile=manifestArray.elementAt(i);
            if (manifestFile.liveSegment==null) {
                requiredCount++;
                requiredCountBytes+=manifestFile.fileLengthFromManifest;
                if(manifestFile.loaded) {
                    requiredLoaded++;
                    requiredLoadedBytes+=manifestFile.fileLengthFromManifest;
                }
            }else {
                if(manifestFile.isBlacklisted()) continue;
                liveSegmentsCount++;
                if(manifestFile.loaded) liveSegmentsLoaded++;
            }
        }
        Log.w(TAG,"isUpdateComplete required="+requiredLoaded+"/"+requiredCount+" bytes="+requiredLoadedBytes +"/"+ requiredCountBytes+" live="+liveSegmentsLoaded +"/"+liveSegmentsCount);
        if(requiredCount==requiredLoaded && (liveSegmentsCount==liveSegmentsLoaded)) {
            return true;
        }
        return false;
    }
    /**
     * Totals manifest bytes over every non-blacklisted entry, required and live, so the instart
     * progress bar covers the whole download.
     */
    private void getInstartBytes() {
        instartLoadedBytes=0;
        instartTotalBytes=0;
        instartPercent=0;
        if(manifestArray==null) return;
        for(int i=0;i<manifestArray.size();i++) {
            ContentManagerFile manifestFile=manifestArray.elementAt(i);
            if(manifestFile.isBlacklisted()) continue;
            instartTotalBytes+=manifestFile.fileLengthFromManifest;
            if(manifestFile.loaded) {
                instartLoadedBytes+=manifestFile.fileLengthFromManifest;
            }
        }
        Log.w(TAG,"getInstartBytes "+instartLoadedBytes +"/"+ instartTotalBytes +" bytes");
    }
    /**
     * Compares the remote manifest's Last-Modified header with the saved value byte for byte. It
     * says no when offline, in background mode or without a header, and yes when the local
     * manifest or saved value is missing; SIMULATE_CONTENT_CHANGES forces yes. The header is
     * fetched twice, and if the second fetch fails while online it shows an error and stops the
     * service.
     */
    public boolean isUpdateAvailable() {
        Log.e(TAG, "isUpdateAvailable() called");
        checkAccessibility(false);
        if(accessibility==Accessibility.NO_INTERNET_ACCESS) {
            Log.e(TAG,"***** No Internet access");
            return false;
        }
        if(Lepton.SIMULATE_CONTENT_CHANGES) return true;
        if(Lepton.RUNNING_IN_BACKGROUND) return false; // in autorun mode Lepton does not check for updates
        double ct=Lepton.getTime();
        String s=getLastModified(MANIFEST);
        Log.e(TAG,"Manifest "+MANIFEST +" Last-Modified:"+s+" time="+(Lepton.getTime()-ct));
        if(s==null) return false; // no remote manifest
        if(currentState==State.ALL_DOWNLOADED && accessibility==Accessibility.NO_INTERNET_ACCESS) return false;
        boolean b=fileExists(MANIFEST);
        if(!b) {
            Log.e(TAG,"No local manifest: "+MANIFEST);
            return true; // no local manifest => update is necessary
        }
        byte [] s1=loadFileBytes(LAST_MODIFIED_FILE);
        Log.e(TAG,"LAST_MODIFIED_FILE:"+(s1==null? "no file" : new String(s1)));
        // eq treats a null as unequal, so this early return and the final comparison agree on
        // missing files.
        if(s1==null) return true; // no saved manifest => update is necessary
        String rMani = getLastModified(MANIFEST);
        if(rMani==null && accessibility==Accessibility.HAS_INTERNET_ACCESS) {
            TerminalError.show("Can not download manifest file");
            stopSelf();
            return false;
        }
        if(rMani==null && accessibility==Accessibility.NO_INTERNET_ACCESS) return false;
        return !eq(rMani.getBytes(),s1);
    }
    /**
     * Reads MANIFEST from APP_DIR and parses it with byteArrayLoaded true, which turns off the
     * simulated content changes in loadManifest.
     */
    public void loadLocalManifest() {
        Log.w(TAG,"Load local manifest "+MANIFEST);
        manifestBytes=loadFileBytes(MANIFEST);
        Log.w(TAG,"Load local manifest "+MANIFEST+" manifestBytes="+manifestBytes);
        loadManifest(true);
    }
    /**
     * Allows cellular for the fetch. With compressed textures a failed variant falls back to the
     * primary manifest, and MANIFEST keeps that name for the rest of the run. On total failure the
     * previously parsed manifest is left in place.
     */
    public void loadRemoteManifest() {
        Log.w(TAG,"Load remote manifest");
        boolean CELLULAR=CELLULAR_ALLOWED;
        CELLULAR_ALLOWED=true;
        manifestBytes=loadManifestBytes();
        if(manifestBytes==null) {
            if(Lepton.USE_COMPRESSED_TEXTURES) {
                MANIFEST=MANIFEST_PRIMARY;
                manifestBytes=loadManifestBytes();
            }
        }
        if(manifestBytes==null) {
            Log.e(TAG,"Can't load manifest.txt");
            CELLULAR_ALLOWED=CELLULAR;
            return;
        }
        CELLULAR_ALLOWED=CELLULAR;
        loadManifest(false);
    }

    /**
     * Parses manifestBytes line by line into a new vector and hashtable and rebuilds the
     * LiveSegments file table, all under the LiveSegments class lock. A line is a secure marker, a
     * live or optional segment header, a path followed by an MD5, or a number ending in a dot that
     * gives the size of the preceding entry. Entries before the first header are required files.
     */
    public void loadManifest(boolean byteArrayLoaded) {
        synchronized(LiveSegments.class) {
            Log.d(TAG,"loadManifest() started");
            long ct=Lepton.getTimeMicros();
            liveSegmentsLoaded=0;
            liveSegmentsCount=0;
            requiredLoaded=0;
            requiredCount=0;
            manifestArray=new Vector<ContentManagerFile>();
            manifestHashtable=new Hashtable<String, ContentManagerFile>();
            geometryBins=new HashSet<String>();
            HashSet<String> liveSegmentsInManifest=new HashSet<String>();
            if(Lepton.SIMULATE_CONTENT_CHANGES) {
                Lepton.SIMULATE_ERROR_ON_DOWNLOAD=new Vector<String>();
            }
            LiveSegments.clearFileTable(); // clear table because it will be newly built from manifest
            int startc=0; // index for manifestBytes
            String liveSegment=null;
            int n=manifestBytes.length;
            ContentManagerFile manifestFile=null;
            Log.d(TAG,"manifestBytes.length="+ manifestBytes.length);
            boolean secure=false; // if secure==true then live segment under question is secure
            for(int i=0;i<n;i++) {
                // Converts backslashes in the shared buffer itself, so a later writeSystemFiles
                // saves the converted text.
                if(manifestBytes[i]==0x5C) manifestBytes[i]=0x2F; //  "\" -> "/"
                // Only LF ends a line, so a trailing CR stays in the string, which endsWithMD5
                // allows; text after the last LF is not parsed.
                if(manifestBytes[i]==0x0A) {
                    String s=new String(manifestBytes,startc,i-startc);
                    // The secure flag is not reset while parsing, so it applies to every optional
                    // segment header after the marker.
                    if(isSecure(s)) { // check for secure
                        secure=true;
                        startc=i+1;
                        continue;
                    }
                    startc=i+1;
                    int idx=s.lastIndexOf(" ");
                    if(idx!=-1 && isLive(s)) {
                        if(Lepton.IGNORE_LIVE_SEGMENTS) {
                            Log.e(TAG,"Live segment "+s+" ignored upon app's request");
                            continue;
                        }
                        // Before a new segment starts, the previous one, unless optional, goes to
                        // updateSegmentStatus with both flags false; the last segment gets its
                        // call after the loop.
                        if(liveSegment!=null) {
                            if(LiveSegments.getSegmentStatus(liveSegment)!=-1) {
                                LiveSegments.updateSegmentStatus(liveSegment,false,false);
                            }
                        }
                        liveSegment=s.substring(idx+1);
                        liveSegmentsInManifest.add(liveSegment);
                        // New segments get status -1 when optional, 0 in the app, or 1 in the
                        // viewer and instart mode; segments LiveSegments already knows keep their
                        // status.
                        if(!LiveSegments.isSegmentDefined(liveSegment) ) { // segment is not defined yet
                            if(isOptional(s)) {
                                Log.d(TAG,"Segment is optional "+liveSegment);
                                LiveSegments.setSegmentStatus(liveSegment,-1,false,false);
                                if(secure) {
                                    Log.d(TAG,"Secure segment in manifest: "+liveSegment);
                                    LiveSegments.setSegmentSecure(liveSegment, true);
                                }
                            }else {
                                if(!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) {
                                    LiveSegments.setSegmentStatus(liveSegment,0,false,false);
                                }else {
                                    LiveSegments.setSegmentStatus(liveSegment, 1,false,false); // segment directories are always updated in LeptonViewer
                                }
                            }
                        }
                        continue;
                    }
                    // A size line right after a skipped or unparsed entry is ignored, because
                    // manifestFile is null then.
                    if (s.endsWith(".") && manifestFile!=null) { // length is often specified with "." at the end, e.g. 78512.
                        float f= Float.parseFloat(s);
                        manifestFile.fileLengthFromManifest=(int)f;
                        if(manifestFile.loaded) manifestFile.fileLength=manifestFile.fileLengthFromManifest;
                    } else
                    if(endsWithMD5(s)) { // line ends with MD5 code
                        // The filename is everything before the last space, so names may contain
                        // spaces: img/a b.jpg 0a1b2c3d4e5f60718293a4b5c6d7e8f9 yields img/a b.jpg
                        // and that hash.
                        String filename=s.substring(0,idx);
                        String md5=s.substring(idx+1);
                        manifestFile=new ContentManagerFile(filename,md5,liveSegment);
                        // Test mode for remote manifests: about one segment file in five has its
                        // local marker deleted to mimic a server change, and with erroneous files
                        // enabled those same files are queued for simulated download errors.
                        if(Lepton.SIMULATE_CONTENT_CHANGES && !byteArrayLoaded) {
                            if(liveSegment!=null) { // if this file belongs to a segment
                                float rand=new Random().nextFloat();
                                if(rand>0.8f) {
                                    Log.w(TAG, "***** SIMULATE_CONTENT_CHANGES: Delete file "+md5name(filename,md5));
                                    (new File(APP_DIR,md5name(filename,md5))).delete(); // there is emulation that this file has changed on server
                                    if(Lepton.SIMULATE_ERRONEOUS_FILES && rand>0.8) {
                                        Lepton.SIMULATE_ERROR_ON_DOWNLOAD.add(filename);
                                        Log.w(TAG, "***** Simulate error on download for "+filename);
                                    }
                                }
                            }
                        }
                        // Loaded status comes from the empty md5*name marker, so a new MD5 in the
                        // manifest makes the file count as missing.
                        manifestFile.loaded=fileExists(md5name(filename,md5));
                        // Entries whose path starts with delete are parsed but not kept.
                        boolean skip=filename.startsWith("delete");
                        // Keeps one geometry file per directory and prefers geometry_raw.bin: a
                        // raw file after a plain geometry.bin removes that entry, and a plain one
                        // after a raw is skipped. Any other .bin in a directory already recorded
                        // is skipped as well, so the result depends on line order.
                        if(filename.endsWith(".bin")) {
                            if(filename.endsWith("geometry_raw.bin")) {
                                if(geometryBins.contains(path(filename))) {
                                    for(int j=0;j<manifestArray.size();j++) {
                                        ContentManagerFile manifestFile_=manifestArray.elementAt(j);
                                        if(manifestFile_.filename.endsWith("geometry.bin") &&
                                                path(manifestFile_.filename).equals(path(filename))) {
                                            manifestArray.remove(j);
                                            manifestHashtable.remove(manifestFile_.filename);
                                            if(liveSegment!=null) LiveSegments.removeFile(liveSegment,manifestFile_.filename);
                                            break;
                                        }
                                    }
                                }else {
                                    geometryBins.add(path(filename));
                                }
                            }else if(filename.endsWith("geometry.bin")) {
                                if(!geometryBins.contains(path(filename))) {
                                    geometryBins.add(path(filename));
                                }else {
                                    skip=true;
                                }
                            }else {
                                if(!filename.endsWith("geometry_raw.bin") && geometryBins.contains(path(filename))) {
                                    skip=true;
                                }
                            }
                        }
                        if(skip) {
                            manifestFile=null;
                        }else {
                            if(liveSegment!=null) LiveSegments.addFile(liveSegment,manifestFile);
                            manifestArray.add(manifestFile);
                            manifestHashtable.put(manifestFile.filename,manifestFile);
                        }
                    }else manifestFile=null;
                }
            }
            // The last segment gets its closing status call here with the second flag true, since
            // no later header triggers one.
            if(!Lepton.IGNORE_LIVE_SEGMENTS) {
                if(liveSegment!=null) {
                    if(LiveSegments.getSegmentStatus(liveSegment)!=-1) {
                        LiveSegments.updateSegmentStatus(liveSegment,false,true);
                    }
                }
            }
            // Segments no longer named in the manifest go to LiveSegments.cleanUp, then
            // isUpdateComplete recomputes the counters that loadManifest zeroed.
            LiveSegments.cleanUp(liveSegmentsInManifest);
            isUpdateComplete();
            Log.d(TAG,"loadManifest() ended time="+(Lepton.getTimeMicros()-ct));
        }
    }
    /**
     * Directory part of a path without the trailing separator, or empty for a bare name: a/b/c.bin
     * gives a/b.
     */
    private String path(String s) {
        int idx=s.lastIndexOf(File.separator);
        if(idx==-1) return "";
        return s.substring(0,idx);
    }
    public void printManifestArray() {
        for(int i=0;i<manifestArray.size();i++) {
            ContentManagerFile  manifestFile=manifestArray.elementAt(i);
            Log.d(TAG,manifestFile.filename+" "+manifestFile.liveSegment+" ld="+manifestFile.loaded);
        }
    }

    /**
     * Accepts full URLs by cutting BASE_URL and its slash, and strips leading ../ segments, then
     * returns the manifest size, where 0 means unknown. BASE_URL/x/y.ktx and ../../x/y.ktx both
     * look up x/y.ktx.
     */
    public int fileLengthFromManifest(String filename) {
        if(manifestHashtable==null) return 0;
        if(filename.startsWith("http")) {
            filename=filename.substring(BASE_URL.length()+1);
        }
        while(filename.startsWith("../")) {
            filename=filename.substring(3);
        }
        ContentManagerFile f=manifestHashtable.get(filename);
        if(f!=null) return f.fileLengthFromManifest;
        Log.e(TAG,"fileLengthFrom Manifest "+filename+" is 0");
        return 0; // such file is not in manifest
    }
    public byte[] loadURL(String filename) { // used for manifest.txt when manifest filename (MD5) is unknown
        return loadURL(filename,null,null,5,null,false);
    }
    public byte[] loadURL(String filename,int retryCount) {
        return loadURL(filename,null,null,retryCount,null,false);
    }

    public byte[] loadURL(String filename,String md5name,String md5,int retryCount) {
        return loadURL(filename,md5name,md5,retryCount,null,false);    
    }

    /**
     * Fetches one resource with retries. With md5name null the body is returned as bytes; with
     * md5name set it is written by write() and, after a 200, an empty md5*name marker is created.
     * Files of secure live segments go through an authenticated portal URL. On timeouts and
     * connection errors, worker threads block in waitForConnectionRestored, while the service
     * thread or an online device spends one of retryCount.
     */
    public byte[] loadURL(String purl,String md5name,String md5,int retryCount,ContentManagerFile cmFile,boolean isDownload) {
        // Hashes starting with $$$ come from downloadAPI: the URL is used as given, gzip is not
        // decoded, and the stream length is passed on for percent events.
        boolean internal=(md5==null)? false:md5.startsWith("$$$");
        String url=null;
        boolean requestSecure=false;
        String secureUrl;
        if(cmFile!=null && LiveSegments.isSegmentSecure(cmFile.liveSegment)) {
            requestSecure=true;
            try{
                secureUrl="https://portal.example/secure?token="+URLEncoder.encode(UI.AUTH_TOKEN,"UTF-8")+
                        "&portal="+URLEncoder.encode(UI.AUTH_PORTAL,"UTF-8")+"&url="+URLEncoder.encode(purl,"UTF-8");
            }catch(Exception e) {
                Log.e(TAG,e.getMessage());
                e.printStackTrace(System.err);
                secureUrl=purl;
                requestSecure=false;
            }
            url=secureUrl;
            Log.d(TAG,"***** Request secure file with URL="+purl);
        }else {
            url=purl;
        }
        byte [] b=null;
        byte [] preallocated=null;
        // The manifest size matters only for in-memory loads; a buffer of exactly that size lets
        // the result skip the final copy. Unknown sizes start at 4 MB.
        int fl=(md5name==null)? fileLengthFromManifest(url):0;
        boolean fastloading=false;
        if(md5name==null) {
            if(fl!=0) {
                preallocated=new byte[fl];
                fastloading=true; // file is known in manifest, so we can preallocate buffer
            } else {
                preallocated=new byte[4*1024*1024];
            }
        }
        int n=0;
        String encodedUrl=null;
        String exceptionMessage=null;
        try{encodedUrl=url.replaceAll(" ","%20");}catch(Exception e) {Log.e(TAG,"Exception: "+e.getMessage());}
        if(!internal) {
            if(encodedUrl==null) {
                return null;
            }
            if(encodedUrl.startsWith("/")) {
                url = encodedUrl.substring(1); // URL may start with "/", e.g. /img/aaa.jpg
            } else {
                // Relative paths are resolved against BASE_URL; a secure request already holds an
                // absolute portal URL.
                if(!requestSecure && BASE_URL!=null) url=BASE_URL+"/"+encodedUrl;
            }
            // Paths with .. are collapsed, so BASE_URL/a/b/../c.jpg becomes BASE_URL/a/c.jpg.
            if(url.contains("..")) {
                encodedUrl=sanitize(url);
            }else {
                encodedUrl=url;
            }
        }
        int status=0;
        // Each attempt builds a fresh client. Any completed response sets retryCount to 0, and a
        // stop request ends the loop after the current attempt.
        while(retryCount>0) {
            checkConnectivity();
            if(connectivity== Connectivity.NO_CONNECTIVITY) terminateIfNoConnectivity();
            // Cellular without permission blocks in waitForConnectionRestored until the service
            // thread releases it.
            if(connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED) { // double check for CELLULAR_ALLOWED
                checkAccessibility(true);
                if(!CELLULAR_ALLOWED) waitForConnectionRestored();
            }
            HttpGet get=new HttpGet(encodedUrl);
            HttpParams params1 = new BasicHttpParams();
            // Viewer and instart mode use shorter timeouts: with the default 30000 that is 6 s to
            // connect and 30 s to read.
            if(!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) {
                HttpConnectionParams.setConnectionTimeout(params1, CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params1, CONNECTION_TIMEOUT*6);
            }else {
                HttpConnectionParams.setConnectionTimeout(params1, CONNECTION_TIMEOUT/5);
                HttpConnectionParams.setSoTimeout(params1, CONNECTION_TIMEOUT);
            }
            DefaultHttpClient client=new DefaultHttpClient(params1);
            HttpParams params=client.getParams();
            
            params.setParameter("Connection", "Keep-Alive");
            params.setParameter("Accept","octet-stream");
            params.setParameter("Accept-Encoding","gzip");
            try{
                HttpResponse response = client.execute(get);
                Header ce = response.getFirstHeader("Content-Encoding");
                if(cmFile!=null) {
                    cmFile.httpStatusLine=response.getStatusLine().toString();
                    cmFile.httpStatusCode=response.getStatusLine().getStatusCode();
                }
                long filelength=response.getEntity().getContentLength();
                InputStream inputStream=response.getEntity().getContent();
                InputStream decompresser = null;
                // Gzip-encoded replies are unpacked while reading, except for $$$ downloads, which
                // are stored as received.
                if (ce != null && (ce.getValue().equalsIgnoreCase("gzip")) && !internal) {
                    decompresser=new GZIPInputStream(inputStream);
                }else {
                    // Without gzip, streamed targets and viewer or instart loads read through a
                    // DataInputStream; other in-memory loads drop to the known-length branch
                    // below.
                    if(md5name!=null || Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) decompresser=new DataInputStream(inputStream);
                }
                if(decompresser!=null) {
                    if(preallocated!=null) {
                        n=0;
                        int n_=1;
                        while(n_>0) {
                            // The buffer grows by about 1.41 each time it fills: 4,194,304 bytes
                            // becomes 5,930,746. The byte read to test for more data is stored
                            // first.
                            if((preallocated.length-n)<=0) { // buffer full: grow it if more data follows
                                int c=decompresser.read();
                                if(c<0) break;
                                System.out.println("**** Reallocate data buffer old length="+preallocated.length);
                                byte []newb=new byte[(int)(1.414f*preallocated.length)+1];
                                System.arraycopy(preallocated,0,newb,0,n);
                                preallocated=newb;
                                preallocated[n++]=(byte)c;
                                fastloading=false;
                                continue;
                            }
                            n_=decompresser.read(preallocated, n, preallocated.length-n);
                            if(n_>0) {
                                n+=n_;
                                // In instart mode a worker download pauses mid-file while
                                // downloadSuspended holds.
                                while(Lepton.INSTART_MODE && isDownload && downloadSuspended()) {
                                    Log.d(TAG,"Suspended in loadURL");
                                    waitms(1000);
                                }
                            }
                        }
                        Log.w(TAG,md5name+" "+n+" bytes");
                        // The buffer is returned as is only when it was sized from the manifest
                        // and never regrown; otherwise the n bytes read are copied out.
                        if(fastloading) {
                            b=preallocated;
                        }else {
                            b=new byte[n];
                            System.arraycopy(preallocated,0,b,0,n);
                        }
                        // In viewer or instart mode a body whose length differs from the manifest
                        // size is fetched again, using up one attempt.
                        if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                            decompresser.close();
                            fl = fileLengthFromManifest(encodedUrl);
                            if (fl!=0) {
                                if (b.length != fl) {
                                    Log.w(TAG, "***** " + md5name + " " + b.length + " bytes got. Expected size = " + fl);
                                    retryCount--;
                                    continue;
                                }
                            }
                            return b;
                        }
                        if(Lepton.ACTUAL_MD5 && md5!=null && cmFile!=null) cmFile.inconsistentMD5=isMD5Inconsistent(b,md5);
                    }else {
                        // $$$ downloads pass the content length for percent events; all others
                        // pass -2, which makes write count the bytes into the progress totals and
                        // lets it keep .ktx and .bin gzipped on disk.
                        n=write(md5name,null,decompresser,cmFile,isDownload,internal? filelength : -2);
                        if(Lepton.ACTUAL_MD5 && md5!=null && cmFile!=null && !internal) {
                            cmFile.inconsistentMD5=!cmFile.actualMD5.equals(md5);
                        }
                        Log.w(TAG,md5name+" "+n+" -> "+filelength+" bytes");
                        if(response.getStatusLine().getStatusCode()==200) status=1; // an error answer is not a download
                    }
                    decompresser.close();
                }else if(filelength>0) { // size is known in advance
                    DataInputStream dis = new DataInputStream(inputStream);
                    b = new byte[(int) filelength];
                    dis.readFully(b);
                    dis.close();
                    if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                        return b;
                    }
                    if(Lepton.ACTUAL_MD5) {
                        if(md5!=null)
                        cmFile.inconsistentMD5=isMD5Inconsistent(b,md5);
                    }
                    if(md5name!=null) {
                        write(md5name,b,null,null,isDownload);
                        Log.w(TAG,md5name+" "+b.length+" bytes");
                        status=1;
                    }
                }
                // A response of any status ends the retry loop; whether the status means success
                // is left to the caller.
                retryCount=0;
            }catch(ConnectTimeoutException e) {
                exceptionMessage=e.getMessage();
                Log.e(TAG,"Timeout Exception on loading URL: "+encodedUrl+" "+e+" "+e.getMessage());
                // A single-file live restore fails at once, without retrying.
                if(LIVE_RESTORE_SINGLE_FILE) {
                    cmFile.exception=exceptionMessage;
                    return null; // no retry when updateSingle
                }
                thisContentManager.checkAccessibility(false);
                if(thisContentManager.accessibility==Accessibility.HAS_INTERNET_ACCESS || Thread.currentThread()==thisContentManagerThread) retryCount--; // nobody restores the service thread's own connection
                else waitForConnectionRestored();
            }catch(Exception e) {     
                exceptionMessage=e.getMessage();
                Log.e(TAG,"Exception on loading URL: "+encodedUrl+" "+e.getMessage());                
                // $$$ downloads report failure to the page with percent -1 at once.
                if(internal) {
                    fireDownloadedEvent(md5name,-1,0);
                    return null;
                }
                e.printStackTrace(System.out);
                if(LIVE_RESTORE_SINGLE_FILE) {
                    cmFile.exception=exceptionMessage;
                    return null;
                }
                // Only timeouts and refused or failed connections count as transient; any other
                // exception ends the attempts.
                if(e instanceof SocketTimeoutException || (e.getMessage()!=null && e.getMessage().indexOf("Connection")!=-1 && e.getMessage().indexOf("refused")!=-1) ||
                  (e.getMessage()!=null && e.getMessage().indexOf("failed to connect")!=-1)) {
                    if(Thread.currentThread()==thisContentManagerThread) retryCount--; // nobody restores the service thread's own connection
                    else waitForConnectionRestored();
                } else retryCount=0;
            }
            if(STOP_THREADS) retryCount=0; // threads are stopping: no more tries
        }
        // The marker is written only after a body was stored (status 1) and, when a manifest entry
        // is given, only after a 200. For $$$ downloads any older hash marker of the same file is
        // deleted first.
        if(status==1 && (cmFile==null || cmFile.httpStatusCode==200)) {
            if(internal) {
                deleteOldHash(md5name);
            }
            try{write(md5name(md5name,md5),new byte[0]);}catch(Exception e) {e.printStackTrace();} // save an empty file. it means it has been loaded
        }else {
            if(cmFile!=null) cmFile.exception=exceptionMessage;
        }
        return b;
    }
    /**
     * Writes a byte array with no stream and no manifest entry, passing -2 as the length.
     */
    public static int write(String filename,byte []b) throws Exception {
        return write(filename,b,null,null,false,-2);
    }
    public static int write(String filename,byte []b,InputStream inputStream,ContentManagerFile cmFile,boolean isDownload) throws Exception {
        return write(filename,b,null,null,false,-2);
    }
    /**
     * Writes a byte array or a stream to APP_DIR/filename, creating parent directories. filelength
     * -2 marks a manifest download, whose bytes count toward required and instart progress and may
     * be kept gzipped on disk. A positive value marks a $$$ download that fires percent events.
     * Returns the stored file size for streams and the array length otherwise.
     */
    public static int write(String filename,byte []b,InputStream inputStream,ContentManagerFile cmFile,boolean isDownload,long filelength) throws Exception {
        String fname=filename;
        String dirname;
        int idx=filename.lastIndexOf("/");
        if(idx==-1) {
            dirname=APP_DIR;
        }else {
            fname=filename.substring(idx+1);
            dirname=APP_DIR+"/"+filename.substring(0,idx);
        }
        File f=new File(dirname,fname);
        // Canonical paths resolve .. and links, so a name like ../../x throws IOException before
        // anything is created.
        if(!isInsideAppDir(f)) {
            throw new IOException("File path outside of application directory: "+filename);
        }
        if(idx!=-1) {
            (new File(dirname)).mkdirs();
        }
        // The digest covers the stream bytes and becomes actualMD5 when writing ends, for the
        // caller's MD5 comparison.
        if(cmFile!=null) cmFile.digest=MessageDigest.getInstance("MD5");
        f.createNewFile();
        // Readable by all users, not only the owner.
        f.setReadable(true, false);
        FileOutputStream fos=new FileOutputStream(f);
        boolean zip=false;
        GZIPOutputStream gzipfos=null;
        if(Lepton.KEEP_GZIPPED && filelength==-2) {
            String ofilename=fname.toLowerCase();
            if((ofilename.endsWith(".ktx") || ofilename.endsWith(".bin")) &&  !ofilename.contains("*")) { // * is used currently for cfd animated textures
                gzipfos = new GZIPOutputStream(fos);
                zip=true;
            }
        }

        if(inputStream!=null) {
            int n=0;
            long total=0;
            // Segment status is refreshed every 1,572,864 bytes of a file, so the page sees
            // progress on large single files.
            int nextStatusUpdate=1536*1024;
            int percent=0;
            byte []buf=new byte[1024*64];
            while(true) {
                // Interruption is checked once per 64 KB read; the partial file is deleted after
                // the loop.
                if(cmFile!=null && cmFile.interrupted) {
                    Log.w(TAG," File "+cmFile.filename+". Downloading interrupted");
                    break;
                }
                n=inputStream.read(buf, 0, buf.length);
                if(n>=0) {
                    if(zip) {
                        gzipfos.write(buf,0,n);
                    }else {
                        fos.write(buf, 0, n); total += n;
                        if(filelength>0) {
                            // Events fire only when the whole percent changes: 52,000 of 100,000
                            // bytes gives 52.
                            int np = (int) ((total * 100.0f) / filelength);
                            if (np != percent) {
                                percent = np;
                                fireDownloadedEvent(filename, percent,total);
                            }
                        }
                    }
                    if(cmFile!=null) cmFile.fileLength+=n;
                    if(filelength==-2) {
                        requiredLoadedBytes+=n;
                        if(!Lepton.INSTART_MODE && !LIVE_RESTORE_SINGLE_FILE) {
                            TerminalError.showProgress();
                        }else {
                            instartLoadedBytes+=n;
                            // The instart percent is pushed when it rises by more than 0.1 points,
                            // or while it is still 0.
                            float newPercent=(float)instartLoadedBytes/instartTotalBytes*100.0f;
                            if((instartTotalBytes>0 && (newPercent-instartPercent)>0.1) || instartPercent==0) {
                                instartPercent=newPercent;
                                InstartProgressbar.set(instartPercent);
                            }
                            while(isDownload && downloadSuspended()) {
                                waitms(1000);
                            }
                        }
                        if((cmFile!=null) && cmFile.fileLength>nextStatusUpdate) {
                            nextStatusUpdate+=1536*1024;
                            LiveSegments.updateSegmentStatus(cmFile.liveSegment, true, false); // single files are needed to be shown to reset live indication
                        }
                        if(cmFile!=null) cmFile.digest.update(buf,0,n);
                    }
                }else break;
            }
            // Applies only to $$$ downloads under 1000 bytes: the saved file is read back, and an
            // HTML, XML or Error body fires percent -1.
            if(filelength!=-2 && total<1000) { // double check if html is returned instead of file
                byte []b_=loadFileBytes(filename);
                String s=new String(b_);
                Log.e(TAG,"st = "+s);
                Log.e(TAG,s.startsWith("<html>")+" "+s.startsWith("<?xml")+" "+s.contains("<Error>"));
                if(s.startsWith("<html>") || s.startsWith("<?xml") || s.contains("<Error>")) {
                    fireDownloadedEvent(filename,-1,0);
                }
            }
        }else {
        	fos.write(b);
        }
        if(zip) {
            gzipfos.close();
            int filesize=(int)((new File(dirname,fname)).length());
        }else {
            fos.close();
        }
        // A completed write finishes the digest into actualMD5 and reports the file done to its
        // segment; an interrupted one is deleted.
        if(cmFile!=null) {
            if(cmFile.interrupted) {
                f.delete();
            }else {
                cmFile.actualMD5 = digestString(cmFile.digest.digest());
                LiveSegments.updateSegmentStatus(cmFile.liveSegment, true, true);
            }
        }
        if(inputStream!=null) return (int) f.length(); // was downloaded and saved
		return b.length;
    }
    /**
     * True for APP_DIR itself or anything beneath it; the separator suffix keeps a sibling such as
     * Root1x from matching Root1.
     */
    private static boolean isInsideAppDir(File f) throws IOException {
        String base=new File(APP_DIR).getCanonicalPath();
        String path=f.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator)? base : base+File.separator);
    }
    /**
     * Registers one lost connection, then checks each second for a restored unit to take, so each
     * waiter is released once per restore; it returns early on stop without taking one.
     */
    private void waitForConnectionRestored() {
        synchronized(ContentManagerQS.class) {CONNECTION_LOST++;}
        Log.e(TAG, "********* CONNECTION_LOST=" + CONNECTION_LOST + " *******");
        while(true) {
            synchronized(ContentManagerQS.class) {if(CONNECTION_RESTORED!=0) {CONNECTION_RESTORED--; break;}}
            if(STOP_THREADS) return;
            waitms(1000);
            Log.e(TAG, "*********waitForConnectionRestored  CONNECTION_LOST=" + CONNECTION_LOST + " *******");
        }
    }
    /**
     * Inserts the MD5 and a * before the last path component: dir/a.jpg with hash m gives
     * dir/m*a.jpg, and a bare a.jpg gives m*a.jpg.
     */
    public static String md5name(String filename,String md5) {
        String result;
        int idx=filename.lastIndexOf(File.separator);
        if(idx==-1) {
            result = md5+"*"+filename;
        }else {
            result = filename.substring(0,idx+1)+md5+"*"+filename.substring(idx+1);
        }
        return result;
    }
    /**
     * Only the last path component is %20-encoded. It uses a 3 s connect and 20 s read timeout
     * with a no-cache parameter, and returns the Last-Modified value, or null on a missing header
     * or any failure.
     */
    public static String getLastModified(String manifestPath) {
        int idx=manifestPath.lastIndexOf("/");
        String mpath=null;
        try{
            String suffix=manifestPath.substring(idx+1).replaceAll(" ","%20");
            mpath=manifestPath.substring(0,idx+1)+suffix;

        }catch(Exception e) {Log.e(TAG,"Exception: "+e.getMessage());}
        if(mpath==null) return null;
        String url=BASE_URL+"/"+mpath;
        HttpGet get=new HttpGet(url);
        HttpParams params1 = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params1, 3000);
        HttpConnectionParams.setSoTimeout(params1, 20000);
        DefaultHttpClient client=new DefaultHttpClient(params1);
        HttpParams params=client.getParams();
        params.setParameter("Connection", "Keep-Alive");
        params.setParameter("Cache-Control", "no-cache");
        try{
            HttpResponse response = client.execute(get);
            Header []headers = response.getAllHeaders();
            Header lastModified=response.getFirstHeader("Last-Modified");
            if(lastModified!=null) {
                return lastModified.getValue();
            }
        }catch(ConnectTimeoutException e) {
            Log.e(TAG,"Timeout Exception on loading URL: "+url+" "+e+" "+e.getMessage());
        }catch(Exception e) {
            Log.e(TAG,"Exception on loading URL: "+url+" "+e.getMessage());
            e.printStackTrace();
        }
       return null;
    }
    /**
     * Builds a table keyed by each plain filename and by its md5*name marker, then walks APP_DIR
     * deleting every file not in it, except the manifest and $$$ files, and removing directories
     * left empty.
     */
    public void eraseUnusedAndModified() {
        Log.d(TAG,"********************* eraseUnused ******************");
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for(int i=0;i<manifestArray.size();i++) {
            ContentManagerFile  manifestFile=manifestArray.elementAt(i);
            ht.put(manifestFile.filename,manifestFile.md5);
            ht.put(md5name(manifestFile.filename,manifestFile.md5),manifestFile.filename);
        }
        eraseUnusedAndModified(new File(APP_DIR),ht);
        Log.d(TAG,"********************* END OF eraseUnused ******************");
    }
    /**
     * Relative names are the path after APP_DIR and its separator, so they match manifest keys.
     */
    private void eraseUnusedAndModified(File F,Hashtable<String,String> ht) {
        Vector<String> vdelete = new Vector<String>();
        File []files=F.listFiles(); if(files==null) return;
        for(int i=0;i<files.length;i++) {
            File f=files[i];
            if(f.isDirectory()) {
                eraseUnusedAndModified(f,ht);
                if(f.listFiles().length==0) {
                    Log.d(TAG,"DELETE DIR "+f.getPath());
                    f.delete();
                }
            }else {
                if(f.getName().equals(MANIFEST) || f.getName().startsWith("$$$")) continue;
                String filename=f.getPath().substring(APP_DIR.length()+1);
                String md5=ht.get(filename);
                if(md5==null) { // old file or old version of file is in cache (if existence is checked against md5)
                    f.delete();
                    if (filename.contains("*")) {
                        vdelete.add(filename);
                    }
                }
            }
        }
        // When instart is enabled, a stale marker deleted above also removes the plain file of the
        // same name in this directory, since its content belongs to an older hash.
        if(Lepton.INSTART_ENABLED) {
            files = F.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) continue;
                if(f.getName().equals(MANIFEST) || f.getName().startsWith("$$$")) continue;
                String filename = f.getPath().substring(APP_DIR.length() + 1);
                String basename = filename.substring(filename.lastIndexOf(File.separator)+1);
                String md5 = ht.get(filename);
                if (filename.contains("*")) continue;
                if (md5 == null) continue;
                for (int j = 0; j < vdelete.size(); j++) {
                    String fname = vdelete.elementAt(j);
                    if (basename.equals(fname.substring(fname.indexOf("*") + 1))) {
                        Log.d(TAG, "DELETE modified " + filename);
                        f.delete();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops BASE_URL and the slash after it; the URL must start with BASE_URL.
     */
    public static String urlToFilename(String url) {
        return url.substring(ContentManagerQS.BASE_URL.length()+1);
    }
    /**
     * Opens the file only when the manifest marks it loaded; any failure yields null.
     */
    public static FileInputStream getFileInputStream(String filename) {
        try{
            if(fileExistsAndComplete(filename)) {
                return new FileInputStream(new File(ContentManagerQS.APP_DIR,filename));
            }else {
                return null;
            }
        }catch(Exception e) {return null;}
    }

    /**
     * Collapses .. segments against earlier ones and drops a .. with nothing before it, but
     * returns the input unchanged when nothing was removed. a/b/../c.png becomes a/c.png, while
     * ../x stays ../x.
     */
    public static String sanitizeFilename(String fname) {
        if(fname.indexOf("..")==-1) return fname; // simple check for hack
        Log.w(TAG,"sanitizeFilename "+fname);
        String [] ftokens=fname.split("/");
        Vector<String> newf=new Vector<String>();
        int n=0;
        for(int i=0;i<ftokens.length;i++) {
            Log.w(TAG,"sanitizeFilename "+ftokens[i]);
            if(ftokens[i].equals("..")) {
                if(newf.size()>0) {
                    Log.w(TAG,"sanitizeFilename remove last "+newf.elementAt(newf.size()-1));
                    newf.removeElementAt(newf.size()-1);n++;
                }
            }else {
                newf.add(ftokens[i]);
                Log.w(TAG,"sanitizeFilename added "+ftokens[i]);
            }
        }
        Log.w(TAG,"sanitizeFilename n="+n+" newf.size()="+newf.size());
        if(n==0) return fname; // so do nothing
        StringBuffer sb=new StringBuffer();
        sb.append(newf.elementAt(0));
        for(int i=1;i<newf.size();i++)
            sb.append("/").append(newf.elementAt(i));
        Log.w(TAG,"sanitizeFilename returns "+sb.toString());
        return sb.toString();        
    }
    public static byte[] loadFileBytes(String filename) {
    	return loadFileBytes(filename,false);
    }
    /**
     * With viewerCache_ true it serves from the viewer cache, then from disk if the size matches
     * the manifest, then from the server, trying a low-resolution .jpeg first for .ktx when
     * progressive textures allow. Without the flag it reads the file from APP_DIR, unpacking gzip
     * when KEEP_GZIPPED, and returns null if reading fails before the buffer is allocated.
     */
    public static byte[] loadFileBytes(String filename,boolean viewerCache_) {
        // Names still holding .. after sanitizeFilename, other than at the start, also pass
        // through sanitize.
        String filenameSanitized = ContentManagerQS.sanitizeFilename(filename); if(filenameSanitized.contains("..")&&!filenameSanitized.startsWith("..")) filenameSanitized=ContentManagerQS.sanitize(filenameSanitized);
    	if(viewerCache_) {
            String msg=null;
            byte[]b2=null; if(viewerCache!=null)b2=viewerCache.get(filenameSanitized);
    		if(b2!=null) {
                msg="cache";
            }else {
                b2=loadFileBytes(filenameSanitized,false);
                msg="drive";
                if(b2!=null && b2.length!=thisContentManager.fileLengthFromManifest(filenameSanitized)) {
                    Log.e(TAG,"------------------------------ Tried to load incomplete file");
                    b2=null;
                }
            }
            if(b2==null){
                boolean jpeg=filenameSanitized.endsWith(".ktx");
                boolean loaded=false;
                String filenameSanitized_=filenameSanitized;
                if(Lepton.PROGRESSIVE_TEXTURES && Lepton.IS_PROGRESSIVE_UPDATE==0 && jpeg) {
                    filenameSanitized_=filenameSanitized.substring(0,filenameSanitized.length()-4)+".jpeg";
                    loaded=true;
                }
                b2=thisContentManager.loadURL(filenameSanitized_,3);
                // The low-resolution JPEG counts as found only when bytes 6 to 9 read JFIF, the
                // JPEG/JFIF header marker; otherwise the .ktx itself is fetched.
                if(loaded && (b2==null || b2.length<10 || b2[6]!=(byte)'J' || b2[7]!=(byte)'F' || b2[8]!=(byte)'I' || b2[9]!=(byte)'F')) {  // JPEG header is needed to be checked unless server always returns error message
                    Log.d(TAG,"Lo-res JPEG not found: "+filenameSanitized_);
                    loaded=false;
                    b2 = thisContentManager.loadURL(filenameSanitized, 3);
                }
            	// A low-resolution substitute is not cached, so the cache holds only full files.
            	if (!loaded) {
                    if (viewerCache != null) viewerCache.put(filenameSanitized, b2);
				}
            }else {
                Log.d(TAG,"**** Substitute from "+msg+" "+filenameSanitized);
            }
            return b2;
    	}    	
        byte []b=null;
        FileInputStream fis;
        File f=new File(APP_DIR,filenameSanitized);
        if(Lepton.INSTART_MODE && f.length()>(16*1024*1024)) { // try to avoid OutOfMemory exception
            Log.d(TAG,"Ignore too long file "+filenameSanitized+" for substitution in Instart Mode. Can cause OutOfMemory exception.");
            return null;
        }
        try{
            byte [] b_=null;
            // With parallel decompression enabled, FileDecompressor may already hold the unpacked
            // data.
            if(Lepton.KEEP_GZIPPED && Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE) {
                b_=FileDecompressor.getData(filenameSanitized);
                if (b_!=null) {
                    return b_;
                }
            }
            fis=new FileInputStream(f);
            b=new byte[(int)f.length()];
            if(Lepton.KEEP_GZIPPED) {
                double ct=Lepton.getTime();
            	fis.read(b,0,2);
            	// 31 and -117 are the gzip magic bytes 0x1f and 0x8b as signed Java bytes.
            	if(b[0]==31 && b[1]==-117) {
                    if(Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE) {
                        FileDecompressor.decompressAll(filenameSanitized);
                        synchronized (FileDecompressor.TAG) {
                            FileDecompressor.remove(filenameSanitized); // prevents testureManager from decompressing it as well
                        }
                    }
                    GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(f )));
                    int l=thisContentManager.fileLengthFromManifest(filenameSanitized);
                    boolean known=true;
                    // When the manifest has no size, a 16 MB output buffer is used and the result
                    // is copied out.
                    if(l==0) {l=16777216;known=false;}
                    byte []b2=new byte[l];
                    int numberOfBytesRead=1;
                    int allocated=0;
                    while(numberOfBytesRead>0) {
                        int remaining=l-allocated;
                        numberOfBytesRead = gis.read(b2,allocated,remaining);
                        if(numberOfBytesRead==0 && remaining==0) break;
                        allocated+=numberOfBytesRead;
                    }
                    if(known) {
                        b=b2;
                    }else {
                        b=new byte[allocated+1];
                        System.arraycopy(b2,0,b,0,allocated+1);
                    }
                    gis.close();
                }else {
            		fis.read(b,2,(int)f.length()-2);
                }
            }else {
                fis.read(b);
            }
            fis.close();
        }catch(Exception e) {
            String m=e.getMessage();
            if(m!=null && !m.contains("ENOENT")) {
                Log.e(TAG,"Exception on loading file: "+m);   
            }
        }
        return b;
    }
    public static String sanitize(String url) { // removes "..", e.g. "a/b/../../x.gif" -> "x.gif"
        Log.w(TAG,"Sanitize: "+url);
        String [] ftokens=url.split("/");
        Vector<String> newf=new Vector<String>();
        for(int i=0;i<ftokens.length;i++) {
            if(ftokens[i].equals("..")) {
                newf.removeElementAt(newf.size()-1);
            }else {
                newf.add(ftokens[i]);
            }
        }
        String newString=newf.elementAt(0);
        for(int i=1;i<newf.size();i++)
            newString=newString+File.separator+newf.elementAt(i);
        Log.w(TAG,"Sanitized: "+newString);
        return newString;        
    }
    /**
     * Deletes content under APP_DIR and resets the counters, the manifest list and the state to
     * INITIAL, so the next run starts a fresh install.
     */
    public void eraseAll() {
        Log.d(TAG,"********************* eraseAll ******************");
        eraseAll(new File(APP_DIR));
        liveSegmentsLoaded=0;
        liveSegmentsCount=0;
        requiredLoaded=0;
        requiredCount=0;
        manifestArray=null;
        currentState=State.INITIAL;
        Log.d(TAG,"********************* END OF eraseAll ******************");
    }
    /**
     * $$$ state files survive except in container VR mode, and directories left empty are removed.
     */
    public void eraseAll(File F) {
        File []files=F.listFiles(); if(files==null) return;
        for(int i=0;i<files.length;i++) {
            File f=files[i];
            if(f.isDirectory()) {
                eraseAll(f);
                if(f.listFiles().length==0) {
                    Log.d(TAG,"DELETE DIR "+f.getPath());
                    f.delete();
                }
            }else {
                if(Lepton.CONTAINERVR || !f.getName().startsWith("$$$")) {
                    f.delete();
                }
            }
        }
    }
    /**
     * Adds one live-pass worker in the first empty or ended slot, but only when fewer than four
     * threads are alive in the group.
     */
    public void startExtraWorker() {
        if(threadGroup.activeCount()<WORKERS_COUNT) {
            for(int i=0;i<WORKERS_COUNT;i++) {
                if(workers[i]==null || workers[i].ended) {
                    workers[i]=new DownloadWorker(threadGroup,false);
                    return;
                }
            }
        }
    }
    private static boolean downloadSuspended() {
        double ct=Lepton.getTime();
        return (Lepton.INSTART_MODE && (LeptonRenderer.MODEL_LOADING || (ct-lastLoadResourceTime)<1.0 ||
                (ct-LeptonTexture.progressiveUpdateStartTime)<5.0));  // pause downloads while a model loads or shortly after a resource request or progressive texture update
    }
    
    /**
     * Segment header lines start with live or optional followed by a space.
     */
    public static boolean isLive(String s) {
        if(s==null) return false;
        return (s.startsWith("live ") || s.startsWith("optional "));
    }
    public static boolean isOptional(String s) {
        if(s==null) return false;
        return (s.startsWith("optional "));
    }
    /**
     * A secure marker counts only on the cloud base URL and never in QA.
     */
    public static boolean isSecure(String s) {
        if(Lepton.isLeptonQA()) return false;
        if(BASE_URL==null || !BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL)) return false; // base URL not known yet
        if(s==null) return false;
        return (s.equalsIgnoreCase("secure"));
    }
    /**
     * Checks that the last nine characters are hex digits or CR. Segment headers and lines of ten
     * characters or fewer are rejected; a.jpg 0123456789 passes.
     */
    public static boolean endsWithMD5(String s) {
        if(s.startsWith("optional ") || s.startsWith("live ")) return false;
        s=s.replace("\\","/");
        int n=s.length();
        if(n<=10) return false; // ignore short lines
        for(int i=n-1;i>n-10;i--) {
             char ch=s.charAt(i);
             if(ch!='\r' && (ch<'0' || ch>'9') && (ch<'A' || ch>'F') && (ch<'a' || ch>'f')) return false;
        }
        return true;
    }
    static public void printAllContent() {
        printAllContent(false);
    }
    static public void printAllContent(boolean shortVersion) { // short version prints directories only
        Log.d(TAG,"********************* ALL LOCAL DIRECTORIES ******************");
        File f=new File(Lepton.context.getFilesDir().getAbsolutePath());
        printDir(f,"",0,shortVersion);
        Log.d(TAG,"********************* END OF LOCAL DIRECTORIES ******************");
    }
    static public void printContent() {
        printContent(false);
    }

    static private String blanks="                                                  ";
    static public void printContent(boolean shortVersion) {           
        Log.d(TAG,"********************* LOCAL DIRECTORY "+ContentManagerQS.ROOT_DIR+" ******************");
        Log.d(TAG,"********************* LOCAL DIRECTORY "+ContentManagerQS.APP_DIR+" ******************");
        File f=new File(APP_DIR);
        printDir(f,ROOT_DIR,0,shortVersion);
        Log.d(TAG,"********************* END OF LOCAL DIRECTORY ******************");
    }
    /**
     * Logs each directory path while recursing, and each file name indented by two spaces per
     * level, within the 50 blanks available.
     */
    static private void printDir(File f,String d,int prefix,boolean shortVersion) {
        File []F=f.listFiles();
        for(int i=0;i<F.length;i++) {
            if(F[i].isDirectory()) {
                String d_=d+"/"+F[i].getName();
                Log.d(TAG,d_);
                printDir(F[i],d_,prefix+2,shortVersion);
            }else {
                if(!shortVersion) Log.d(TAG,blanks.substring(0,prefix)+F[i].getName()+" "+F[i].length()+" bytes");
            }
        }
    }
    /**
     * Builds a non-cancelable dialog with DOWNLOAD_MESSAGE on the UI thread unless one is already
     * showing; hideDialog dismisses it on that thread.
     */
    public static void showDialog() {
        if (alertDialog!=null && alertDialog.isShowing()) return;
        Lepton.activity.runOnUiThread(new Runnable() {
             @Override
            public void run() {
                 AlertDialog.Builder alertDialogBuilder;
                 alertDialogBuilder = new AlertDialog.Builder(Lepton.activity);
                 alertDialogBuilder.setTitle("").setMessage(DOWNLOAD_MESSAGE).setCancelable(false);
                 alertDialog = alertDialogBuilder.create();
                 alertDialog.show();
            }
       });
    }
    public static void hideDialog() {
        if(alertDialog==null) return;
        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(alertDialog==null) return;
                alertDialog.dismiss();alertDialog =null;
            }
        });
    }
    /**
     * A null on either side counts as unequal, so a missing saved Last-Modified never matches.
     */
    public static boolean eq(byte [] b1,byte [] b2) {
        if(b1==null || b2==null) return false;
        if(b1.length != b2.length) return false;
        for(int i=0;i<b1.length;i++) if(b1[i]!=b2[i]) return false;
        return true;
    }
    /**
     * Handles a download command from the page: commands[1] is a URL-encoded filename, [2] the URL
     * and [3] a hash or undefined. With a hash, existence is checked through the $$$hash*name
     * marker; without one, through the file itself. A present file fires 100; otherwise a 0 event
     * fires, and a DownloadAPIWorker fetches the file when both hash and URL are given.
     */
    public static void downloadAPI(String []commands) {
        Log.d(TAG, "downloadAPI filename=" + commands[1] + " url=" + commands[2]+" md5="+commands[3]);
        try {
            commands[1]=URLDecoder.decode(commands[1],"UTF-8"); // string from API arrives in coded format and must be decoded
            Log.d(TAG, "downloadAPI DECODED filename=" + commands[1]);
        }catch(Exception e) {
            Log.e(TAG, e.toString());
        }
        String filename=commands[1];
        String url=commands[2];
        String md5=commands[3];
        String c=null;
        if(md5.equals("undefined")) c=filename;
        else c=md5name(filename,"$$$"+md5);
        Log.d(TAG,"check "+c);
        boolean exists=ContentManagerQS.fileExists(c);
        if(exists) {
            Log.d(TAG," File "+filename+" exists!");
            fireDownloadedEvent(filename,100,(new File(APP_DIR,filename)).length());
        }else {
            fireDownloadedEvent(filename,0,0); // if file is already downloaded then finished event will be fired, otherwise at least once event will be fired no matter file will be downloaded successfully or not
            if(!md5.equals("undefined") && !url.equals("undefined")) {
                new DownloadAPIWorker(commands);
            }
        }
    }
    public static void fireDownloadedEvent(String filename,int percent,long totalBytes) {
        String ev = "downloaded("+ filename+","+percent+","+totalBytes+")";
        Log.d(TAG,ev);
        UI.fireEvent(ev);
    }
    /**
     * Removes the first $$$ marker in the file's directory whose part after * equals the file's
     * name, so the new marker written next replaces it.
     */
    public static void deleteOldHash(String filename) { // delete $$$ file with hash code which is older than current
        File dir;
        String code;
        int idx=filename.lastIndexOf(File.separator);
        if(idx==-1) {
            dir=new File(APP_DIR);
            code=filename;
        }else {
            dir=new File(APP_DIR+File.separator+filename.substring(0,idx));
            code=filename.substring(idx+1);
        }
        Log.d(TAG,"deleteOldHash dir="+dir+" fname="+code);
        File []files=dir.listFiles(); if(files==null) return;
        for(int i=0;i<files.length;i++) {
            File f=files[i];
            if(f.isDirectory()) continue;
            String fname=f.getName();
            if(!fname.startsWith("$$$")) continue;
            if(!fname.substring(fname.indexOf("*")+1).equals(code)) continue;
            Log.d(TAG,"delete old hash code "+fname);
            f.delete();
            break;
        }
    }
    /**
     * Runs one loadURL on a low-priority thread with the URL, the target filename and the $$$
     * hash, allowing three attempts.
     */
    private static class DownloadAPIWorker implements Runnable {
        public Thread thread;
        String filename,url,hash;
        DownloadAPIWorker(String []commands) {
            this.filename=commands[1];
            this.url=commands[2];
            this.hash="$$$"+commands[3];
            thread=new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        public void run() {
            thisContentManager.loadURL(url,filename,hash,3);
        }
    }
}
