/*
 * Runs as a started Android service that downloads a guide's bundle and any pending in-app
 * packages to external storage, resumes partial files, unzips them and records the result through
 * DataHelper. On creation it reads which downloads are pending, registers one DownloadTasks entry
 * per URL in a static pool, and starts a DownloadFile task for each incomplete file. Reaching 100
 * percent hands the task to unzipBundle, which closes its streams and runs UnzipFile; the shared
 * unzipping flag lets one unzip run at a time. Progress, errors and completion reach activities as
 * GUIDES_DOWNLOAD_UPDATE broadcasts.
 */
package com.evsavel.guides.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;

import com.evsavel.guides.R;
import com.evsavel.guides.helpers.DataHelper;
import com.evsavel.guides.helpers.IOHelper;
import com.evsavel.guides.objects.DownloadTasks;
import com.evsavel.guides.util.Analytics;
import com.evsavel.guides.util.Decompress;
import com.evsavel.guides.util.Protocol;
import com.evsavel.guides.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class EvsavelGuidesService extends Service{

    //class const
    public static final String GUIDES_DOWNLOAD_UPDATE = "GUIDES_DOWNLOAD_UPDATE";

    //notification
    private NotificationManager mNM;
    /**
     * The id passed to cancel in hideNotification; only the notification with this id is cleared.
     */
    private int NOTIFICATION = 0; //identifier

    //public vars
    public static ServiceUpdateUIListener UI_UPDATE_LISTENER;

    //private vars
    private static ArrayList<DownloadTasks> DownloadTasksArray = new ArrayList<DownloadTasks>();

    //open vars
    private Context mContext;
    private IOHelper IO;

    //download service
    private int sdcardLeftSize = 0;
    /**
     * Starting buffer unit, replaced in _startService by the external storage block size; every
     * stream buffer and read chunk is four times this value.
     */
    private int BLOCK_SIZE = 607200;
    /**
     * True while an UnzipFile task runs; set in unzipBundle and cleared when UnzipFile ends,
     * whether or not the unzip succeeded.
     */
    private Boolean unzipping = false;

    /**
     * Once set, preDownload does nothing and a running DownloadFile leaves its read loop at its
     * next chunk.
     */
    private Boolean stopped = false;

    /**
     * Sets callback listener for activities to get status updates.
     *
     * @param listener
     */
    public static void setUpdateListener(ServiceUpdateUIListener listener) {
        // Kept in a static field, so the listener is shared by every instance of the service.
        UI_UPDATE_LISTENER = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means activities cannot bind; the service is only started and reports
        // back through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mContext = this;
        // preDownload reads this flag, so it must be cleared before _startService runs.
        stopped = false;
        IO = new IOHelper(this);

        hideNotification();

        this._startService();
    }

    private void hideNotification() {
        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before _shutdownService so a running download loop sees it at its next chunk and
        // stops writing.
        stopped = true;
        this._shutdownService();
    }

    private void _startService() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Example: a 4096-byte block makes every buffer 16384 bytes.
        BLOCK_SIZE = stat.getBlockSize();
        this.preDownload();
    }

    private void preDownload() {
        if (!stopped) {
            DataHelper mData = new DataHelper(mContext);
            mData.open();

            //is bundling? download it!
            if (mData.getDownloadStatus().equals("downloading") || mData.getDownloadStatus().equals("unzip")) {
                this.downloadContent("bundle");
                Util.log("service","Tengo lista la descarga del bundle");
            }

            //is there active inapps? download it!
            int ins = mData.getInappsToDownload().size();
            // downloadContent reads the inapp list again itself; this count only decides whether
            // to call it.
            if (ins > 0) {
                Util.log("service","Tengo " + ins + " para descargar");
                this.downloadContent("inapp");
            }
            mData.close();
        }
    }

    /**
     * Works in two phases: first it adds a pool task for each URL of the given type that the pool
     * does not yet hold, matching by URL so a restart queues no duplicate; then it walks the whole
     * pool, tasks of the other type included, and starts or unzips each task that is not yet
     * active.
     */
    private void downloadContent (String download_type) {
        DownloadTasks task = null;
        Boolean finded = false;

        DataHelper mData = new DataHelper(mContext);
        mData.open();

        ArrayList<String> inapps_ids = new ArrayList<String>();
        String inapp_id, inapp_url, bundleUrl;

        DownloadTasks tmp_task;

        if (download_type.equals("bundle")) {


            bundleUrl = mData.getDownloadBundleUrl();

            for (int index = 0; index < DownloadTasksArray.size(); index++ ) {
            	tmp_task = DownloadTasksArray.get(index);
                // Matching is by URL only, and whether any match exists is all that decides what
                // follows.
                if (tmp_task.getUrl().equals(bundleUrl)) {
                	Util.log("evsavel_service","Encontrada!");
                    finded = true;
                    task = tmp_task;
                }
            }

            if (!finded) {
            	Util.log("evsavel_service","Nueva tarea!");
                // task is null here; addTaskToPool builds a fresh DownloadTasks whatever it is
                // given, and the bundle task takes the guide id as its id.
                addTaskToPool(task, download_type, bundleUrl, mData.getGuideId());
            }

        } else {
            inapps_ids = mData.getInappsToDownload();
            //Check what inapp is downloading and not finished and get it url
            if (inapps_ids.size() > 0) {
                for (int inappIndex = 0; inappIndex < inapps_ids.size(); inappIndex++) {
                    finded = false;
                    inapp_id = inapps_ids.get(inappIndex);
                    // Each inapp is looked up by its own URL, so several inapps can be queued in
                    // one call.
                    inapp_url = mData.getInappDownloadUrl(inapp_id);

                    for (int index = 0; index < DownloadTasksArray.size(); index++) {
                        tmp_task = DownloadTasksArray.get(index);
                        if (tmp_task.getUrl().equals(inapp_url)) {
                            finded = true;
                            task = tmp_task;
                            Util.log("evsavel_service","Encontrada inapp!");
                        }
                    }

                    if (!finded) {
                        Util.log("inapp","Añado la descarga de inapp " + inapp_url);
                        addTaskToPool(task, download_type, inapp_url, inapp_id);
                    }

                }
            }
        }


        DownloadTasks task_droid;

        for (int index = 0; index < DownloadTasksArray.size(); index++) {
            task_droid = DownloadTasksArray.get(index);

            //only with internet
            if (Protocol.checkInternet(mContext)) {

                //start download!
                if (IO.checkIfSdcardIsMounted()) {
                    //not active yet: prepare the sizes
                    if (!task_droid.getActive())
                    {
                        // Takes the length of the partial cache file divided by 1024; any failure
                        // is ignored and the earlier downloaded size stays.
                        try {task_droid.setDownloadedSize((int) task_droid.getCacheDir().length() / 1024); } catch (Exception e){}

                        // Free space is read once per service instance and then reused for every
                        // later task; it is not reduced as tasks are queued.
                        if (sdcardLeftSize == 0)
                            sdcardLeftSize = IO.checkFreeSdcardSpace();

                        //check file size to be sure we can download it
                        if (task_droid.getFileSize() == 0) {
                            // The remote size is fetched only once per task; a nonzero size from
                            // an earlier pass is kept.
                            task_droid.setFileSize(IO.getRemoteFileSize(task_droid.getUrl()));
                        }
                        // This works out to the file size itself: for a size of 5000, 10000 minus
                        // 5000 gives 5000.
                        task_droid.setRequiredSdcardSize((task_droid.getFileSize() * 2) - task_droid.getFileSize());
                    }

                    if (sdcardLeftSize < task_droid.getRequiredSdcardSize()) {
                        //not enough sdcard free space!
                        int mb_req = task_droid.getRequiredSdcardSize() / 1024;

                        // The task is not marked active, so this error repeats on each later pass
                        // until enough space is free; for example, a required size of 20480 puts
                        // 20 in place of _XXMB_.
                        sendBroadcastMessage("error", mContext.getString(R.string.not_available_space).replace("_XXMB_", "" + mb_req), task_droid);

                    } else {
                        //if the thread is finished, then uncompress the bundle
                        if (task_droid.getDownloadedSize() == task_droid.getFileSize()) {

                            if (!task_droid.getActive()) {
                            	Util.log("unzip_download","Descomprimo");
                                task_droid.setActive(true);
                                this.unzipBundle(task_droid);
                            }
                        } else {
                            //the thread is alive, but stopped
                            if (!task_droid.getActive()) {

                                this.sendBroadcastMessage("starting", "", task_droid);
                                task_droid.setActive(true);
                                // Marked active before the AsyncTask starts, so a later
                                // downloadContent call does not start a second download for the
                                // same task.
                                new DownloadFile().execute(task_droid);
                            }
                        }
                    }
                }
            }
        }
        mData.close();
    }

    /**
     * The task argument is replaced by a new object, so the caller's value is never read; the new
     * task starts inactive, and its cache file is named from the URL inside the app directory.
     */
    private void addTaskToPool(
        DownloadTasks task,
        String download_type, String download_url, String download_id
    ) {

        DataHelper mData = new DataHelper(mContext);
        mData.open();

        //all good, add to download pool
        Util.log("download","Es una tarea nueva");
        task = new DownloadTasks();
        task.setId(download_id);
        task.setType(download_type);
        task.setUrl(download_url);
        task.setActive(false);
        task.setFilename(mData.getUrlFileName(download_url));
        task.setCacheDir(new File(mData.getAppDirectory() + task.getFilename()));
        task.setPackageName(mData.getPackageName());
        task.setContext(EvsavelGuidesService.this);

        DownloadTasksArray.add(task);
        mData.close();
    }

    private void sendBroadcastMessage(String type, String message, DownloadTasks download_meta) {
        Intent intent = new Intent(EvsavelGuidesService.GUIDES_DOWNLOAD_UPDATE);
        intent.putExtra("message", message);
        intent.putExtra("type", type);
        // Receivers tell tasks apart by object_type, bundle or inapp, and by object_id; in this
        // class type is one of error, starting, progress, unzip, finish or end.
        intent.putExtra("object_type", download_meta.getType());
        intent.putExtra("object_id", download_meta.getId());
        this.sendBroadcast(intent);
    }

    /**
     * Runs the transfer for one task on a background thread, reading four blocks at a time and
     * writing to the task's cache file until the stream ends, the service stops or progress
     * reaches 100.
     */
    private class DownloadFile extends AsyncTask<DownloadTasks, Integer, String> {
        @Override
        protected String doInBackground(DownloadTasks... task_droid_array) {

            DownloadTasks task_droid = task_droid_array[0];
            URL url = null;
            try {
                url = new URL(task_droid.getUrl());
            } catch (Exception e) {
                // A bad URL clears the whole pool, dropping every queued task, not only this one.
                DownloadTasksArray = new ArrayList<DownloadTasks>();
                sendBroadcastMessage("error", " DownloadTask 1 " + e.getMessage(), task_droid);
                return null;
            }

            try {
                task_droid.setConnection((HttpURLConnection)url.openConnection());
                task_droid.getConnection().setRequestMethod("GET");
                // Waits up to 60 seconds to connect.
                task_droid.getConnection().setConnectTimeout(60000);

                // The on-disk length in bytes replaces the value prepared in downloadContent and
                // becomes the Range start; for example, a 300000-byte partial file requests
                // bytes=300000-.
                if (task_droid.getCacheDir().exists())
                    task_droid.setDownloadedSize((int)task_droid.getCacheDir().length());

                // resume from what is already on disk
                task_droid.getConnection().setRequestProperty("Range", "bytes=" + task_droid.getDownloadedSize() + "-");
                task_droid.getConnection().setDoInput(true);

                //If we didn't download anything, then overwrite the file. else append and update
                try {
                    task_droid.setIn(new BufferedInputStream(task_droid.getConnection().getInputStream(), BLOCK_SIZE * 4));
                    // A server that ignores the Range sends the whole file, which is then written
                    // from the start.
                    if (task_droid.getConnection().getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                        task_droid.setDownloadedSize(0);
                    task_droid.setOut(task_droid.getDownloadedSize() == 0 ? new FileOutputStream(task_droid.getCacheDir().getAbsolutePath()) : new FileOutputStream(task_droid.getCacheDir().getAbsolutePath(), true));
                    task_droid.setBout(new BufferedOutputStream(task_droid.getOut(), BLOCK_SIZE * 4));

                    byte[] data = new byte[BLOCK_SIZE * 4];

                    int x = 0;
                    while ((x = task_droid.getIn().read(data, 0, BLOCK_SIZE * 4)) != -1) {

                        // Checked after a read but before the write, so the chunk read just as the
                        // service stops is dropped, not written.
                        if (stopped)
                            break;

                        task_droid.getBout().write(data, 0, x);
                        task_droid.setDownloadedSize(task_droid.getDownloadedSize() + x);
                        // downloadedNow is the byte count divided by 1024; broadcastProgress and
                        // the loop's end test compare it with the file size.
                        task_droid.setDownloadedNow(task_droid.getDownloadedSize() / 1024);
                        // Reaching 100 percent starts the unzip from inside this loop, which then
                        // stops reading: the unzip has closed the streams.
                        broadcastProgress(task_droid);
                        if (task_droid.getDownloadedNow() >= task_droid.getFileSize())
                            break;
                    }
                } catch (Exception e) {
                    sendBroadcastMessage("error", "", task_droid);
                    e.printStackTrace();
                    // Any failure while reading or writing reports an error and then resets the
                    // whole pool.
                    DownloadTasksArray = new ArrayList<DownloadTasks>();
                    return null;
                }

                // Close connection to file.
                try {
                    // Reached when the loop ends normally; if unzipBundle has already closed the
                    // stream, the exception here is ignored.
                    task_droid.getBout().flush();
                    task_droid.getBout().close();
                } catch (Exception e) {}

            } catch (IOException e) {
                // A failure while setting up the connection reports a generic message and, like
                // the other errors, clears the pool.
                sendBroadcastMessage("error", getString(R.string.oops_msg), task_droid);
                DownloadTasksArray = new ArrayList<DownloadTasks>();
            }

            return null;
        }
    }

    /**
     * Unzips one finished download into the app directory in the background, then updates the
     * stored status for it.
     */
    private class UnzipFile extends AsyncTask<DownloadTasks, Integer, String> {
        @Override
        protected String doInBackground(DownloadTasks... task_droid_array) {
            DownloadTasks task_droid = task_droid_array[0];

            Util.log("download","unziping");
            //Ok so far! File downloaded! Now unzip
            DataHelper mData = new DataHelper(mContext);
            mData.open();

            String zipFile = task_droid.getCacheDir().toString();
            String unzipLocation = mData.getAppDirectory();

            //Let's create ".nomedia" file to not list on the gallery or music player app
            File nomedia = new File(unzipLocation,".nomedia");
            // A failure to create the marker is ignored and the unzip goes ahead without it.
            if(!nomedia.exists()) {
                try { nomedia.createNewFile(); }catch (IOException e) {
                }
            }

            Decompress d = new Decompress(zipFile, unzipLocation);
            // On a false result the stored status and the cache file stay as they are and the task
            // stays in the pool; only the end broadcast and the flag reset below still run.
            Boolean res = d.unzip();


            Util.log("download","end unzip");
            if (res) {
                sendBroadcastMessage("finish", "",  task_droid);
                Util.log("download_inap","parsing json");

                if (task_droid.getType().equals("inapp")) {
                    Util.log("download_inap","json parsing?");
                    Analytics.trackEvent("inapps", "download_ok", task_droid.getId());
                    mData.changeInappDownloadStatus("downloaded", task_droid.getId());
                    // The inapp archive is expected to yield output.json at the top of the app
                    // directory; it is read line by line and joined with newlines.
                    File file = new File(mData.getAppDirectory(), "output.json");

                    //Read text from file
                    StringBuilder text = new StringBuilder();

                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;

                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    }
                    catch (IOException e) {
                        // On a read error the failure is tracked, but parseInappJson below still
                        // runs with whatever text was gathered, possibly none.
                        Analytics.trackEvent("inapps", "download_fail", task_droid.getId());
                    }

                    mData.parseInappJson(text.toString(), task_droid.getId());

                } else {
                    Analytics.trackEvent("bundle", "download_ok", task_droid.getId());
                    // offline is neither downloading nor unzip, so preDownload no longer queues
                    // the bundle.
                    mData.changeDownloadStatus("offline");
                }

                //delete file from sdcard
                task_droid.getCacheDir().delete();

                if (EvsavelGuidesService.DownloadTasksArray != null) {
                    for (int index = 0; index < EvsavelGuidesService.DownloadTasksArray.size(); index++) {

                        // Drops the finished task from the pool by URL so that it is not started
                        // again.
                        if (EvsavelGuidesService.DownloadTasksArray.get(index).getUrl().equals(task_droid.getUrl())) {
                            EvsavelGuidesService.DownloadTasksArray.remove(index);
                        }
                    }

                    if (EvsavelGuidesService.DownloadTasksArray.size() == 0)
                        EvsavelGuidesService.DownloadTasksArray = new ArrayList<DownloadTasks>();
                }
            }

            // Sent whether or not the unzip succeeded, and the flag is cleared either way so the
            // next unzip can start.
            sendBroadcastMessage("end", "",  task_droid);
            unzipping = false;
            mData.close();
            return null;
        }
    }

    //unzip bundler
    private void unzipBundle(DownloadTasks task_droid) {

        // Streams are closed first so the whole file is on disk before unzipping; any failure
        // while closing is ignored and the unzip still goes ahead.
        try {
        	task_droid.getBout().flush();
        	task_droid.getBout().close();
        	task_droid.getIn().close();
        	task_droid.getConnection().disconnect();
        } catch (Exception e) {}


        // Only one unzip runs at a time; a finished task that arrives meanwhile is removed from
        // the pool, not queued behind the running one.
        if (!unzipping) {
            unzipping = true;

            DataHelper mData = new DataHelper(mContext);
            mData.open();

            if (task_droid.getType().equals("inapp")) {
                mData.changeInappDownloadStatus("unzip", task_droid.getId());
            } else {
                mData.changeDownloadStatus("unzip");
            }
            
            // Receivers get a final 100 before the unzip notice, since broadcastProgress hands 100
            // to this method without sending it.
            this.sendBroadcastMessage("progress", "100", task_droid);
            this.sendBroadcastMessage("unzip", "", task_droid);

            mData.close();
            new UnzipFile().execute(task_droid);
        } else {

            //already unzipping, delete from the array
            for (int index = 0; index < DownloadTasksArray.size(); index++) {
                if (DownloadTasksArray.get(index).getUrl().equals(task_droid.getUrl())) {
                    DownloadTasksArray.remove(index);
                }
            }
        }
    }


    private void broadcastProgress(DownloadTasks task_droid) {
        // Integer percent of downloadedNow over the file size: 512 of 1024 gives 50, and 1023 of
        // 1024 gives 99, so 100 comes only at or past the full size.
        int progress = task_droid.getDownloadedNow() * 100 / task_droid.getFileSize();

        if (progress == 100) {
            // At 100 the unzip starts from this call, on the download thread, and no progress
            // message is sent here.
            this.unzipBundle(task_droid);
        } else {
            //send broadcast to update all the active activities
            //only notify if the size is diferent
            if (task_droid.getLastNotificationSize() != progress || progress == 0) {
                this.sendBroadcastMessage("progress", progress + "", task_droid);
                task_droid.setLastNotificationSize(progress);
            }
        }
    }

    private void _shutdownService() {

        m_handlerTask = null;
        m_handler = null;
        stopped = true;

        // Flushes and closes each task's output so bytes already written stay in the partial file
        // for a later resume; close errors are ignored.
        if (DownloadTasksArray != null) {
            for (int i = 0; i < DownloadTasksArray.size(); i++) {
                DownloadTasks task_droid = DownloadTasksArray.get(i);
                Util.log("service","deteniendo " + task_droid.getType() + " de " + DownloadTasksArray.size());
                try {
                    task_droid.getBout().flush();
                    task_droid.getBout().close();
                } catch (Exception e) {}
            }
        }

        // Replacing the static pool forgets every task, so a new service instance rebuilds it from
        // the stored status.
        DownloadTasksArray = new ArrayList<DownloadTasks>();
        stopSelf();
    }

    Handler m_handler;
    Runnable m_handlerTask;
}
