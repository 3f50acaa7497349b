/*
 * Mutable record that a download routine fills and reads while it fetches one file: the source and
 * id, the target location, the open connection and its stream chain, and the running size
 * counters. It opens, closes and computes nothing itself. Whoever sets the connection and streams
 * therefore also owns closing them.
 */
package com.evsavel.guides.objects;

import android.content.Context;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * One download of EvsavelGuidesService: what is fetched, where it goes, its streams and its sizes in KiB.
 */
public class DownloadTasks {

    /**
     * String fields start empty rather than null, so calling string methods on an unset task does
     * not throw.
     */
    private String id = "";
    private String type = "";
    private String url = "";
    private String filename = "";
    /**
     * This is a boxed Boolean that reads false by default. After setActive(null), a caller that
     * unboxes it in a condition throws NullPointerException.
     */
    private Boolean active = false;
    /**
     * cacheDir, context, connection and the three streams start null and stay null until set.
     */
    private File cacheDir;
    private String packageName = "";
    private Context context;
    /**
     * The connection, its buffered input and the file output streams sit together here. One place
     * then holds everything that must be closed when the download ends or fails.
     */
    private HttpURLConnection connection;
    private BufferedInputStream in;
    private FileOutputStream out;
    private BufferedOutputStream bout;
    /**
     * All counters are int and start at 0, so a task whose size was never set reports a file size
     * of 0. A percentage such as downloadedSize * 100 / fileSize must check for that, and with
     * fileSize 2048 and downloadedSize 512 it gives 25.
     */
    private int downloadedSize = 0;
    private int fileSize = 0;
    private int requiredSdcardSize = 0;
    private int downloadedNow = 0;
    private int lastNotificationSize = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public BufferedInputStream getIn() {
        return in;
    }

    public void setIn(BufferedInputStream in) {
        this.in = in;
    }

    public FileOutputStream getOut() {
        return out;
    }

    public void setOut(FileOutputStream out) {
        this.out = out;
    }

    public BufferedOutputStream getBout() {
        return bout;
    }

    public void setBout(BufferedOutputStream bout) {
        this.bout = bout;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getRequiredSdcardSize() {
        return requiredSdcardSize;
    }

    public void setRequiredSdcardSize(int requiredSdcardSize) {
        this.requiredSdcardSize = requiredSdcardSize;
    }

    public int getDownloadedNow() {
        return downloadedNow;
    }

    public void setDownloadedNow(int downloadedNow) {
        this.downloadedNow = downloadedNow;
    }

    public int getLastNotificationSize() {
        return lastNotificationSize;
    }

    public void setLastNotificationSize(int lastNotificationSize) {
        this.lastNotificationSize = lastNotificationSize;
    }
}
