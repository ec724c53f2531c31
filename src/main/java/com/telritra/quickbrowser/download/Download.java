/*
 * Describes one download as a bundle of key/value pairs kept by BaseNode: address, user agent,
 * file names and paths, size, HTTP metadata and a status, plus "volatile" state, event and
 * progress entries. Each setter stores its value under a fixed string key, and each getter reads
 * it back with a default of null for strings and 0 for numbers, so an unset Download reports
 * STATE_NONE and status 0. As a Parcelable, it writes the whole bundle as one parcel entry and
 * rebuilds itself through load().
 */
package com.telritra.quickbrowser.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.ui.core.model.base.BaseNode;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import java.io.File;

public class Download extends BaseNode implements Parcelable {
    /**
     * STATE_* values go under the "volatile_state" key, EVENT_* under "volatile_event" and
     * STATUS_* under "status".
     */
    public static final int STATE_NONE = 0;
    public static final int STATUS_STOPPED = 10;

    public static final int EVENT_NONE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_WAITING = 3;
    public static final int STATE_FINISHED = 4;
    public static final int STATE_FAILED = 5;
    public static final int EVENT_START = 1;
    public static final int EVENT_PAUSE = 2;
    public static final int EVENT_RESUME = 3;
    public static final int EVENT_PROGRESS = 4;
    public static final int EVENT_ERROR = 5;
    public static final int STATUS_DONE = 10;
    public static final int STATUS_NOT_FOUND = 11;
    /**
     * These key names are the same literals the setters and getters use below.
     */
    public static final String VOLATILE_STATE_KEY = "volatile_state";
    public static final String VOLATILE_EVENT_KEY = "volatile_event";
    public static final String VOLATILE_PROGRESS_KEY = "volatile_progress";
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel parcel) {
            // Delegates to the Parcel constructor, which reads back the single bundle that
            // writeToParcel wrote.
            return new Download(parcel);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    public Download() {
    }

    /**
     * A null bundle leaves the object empty, so every getter returns its default.
     */
    public Download(Bundle bundle) {
        if (bundle != null) {
            load(bundle);
        }
    }

    public Download(Parcel parcel) {
        // The class's own class loader is passed so that parcelable values nested in the bundle
        // can be unmarshalled.
        load(parcel.readBundle(Download.class.getClassLoader()));
    }

    public void setDownloadedPath(String path) {
        put("downloaded_path", path);
    }

    public void setEtag(String etag) {
        put("etag", etag);
    }

    public void setLastModified(String lastModified) {
        put("lastmodified", lastModified);
    }

    public void setDisposition(String disposition) {
        put("disposition", disposition);
    }

    public void setSize(long size) {
        put("size", size);
    }

    public void setMimeType(String mimeType) {
        put("mime_type", mimeType);
    }

    public void setFilename(String filename) {
        put("filename", filename);
    }

    public void setTempPath(String path) {
        put("temp_path", path);
    }

    public void setStatus(int status) {
        put("status", status);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    /**
     * Writes the same volatile_progress key that getVolatileProgress reads; no range is enforced
     * here.
     */
    public void setProgress(int progress) {
        put("volatile_progress", progress);
    }

    public void setUserAgent(String userAgent) {
        put("ua", userAgent);
    }

    public void setDestDir(String dir) {
        put("dest_dir", dir);
    }

    public void setVolatileState(int state) {
        put("volatile_state", state);
    }

    /**
     * start and pause change only the volatile state and leave status untouched.
     */
    public void start() {
        setVolatileState(STATE_STARTED);
    }

    public void pause() {
        setVolatileState(STATE_PAUSED);
    }


    public String getDisposition() {
        return getString("disposition", null);
    }

    public String getEtag() {
        return getString("etag", null);
    }

    public String getLastModified() {
        return getString("lastmodified", null);
    }

    public String getMimeType() {
        return getString("mime_type", null);
    }

    public String getUrl() {
        return getString("url", null);
    }

    public int getVolatileProgress() {
        return getInt("volatile_progress", 0);
    }

    public int getVolatileEvent() {
        return getInt("volatile_event", 0);
    }

    public String getUserAgent() {
        return getString("ua", null);
    }

    public String getDestDir() {
        return getString("dest_dir", null);
    }

    public int getVolatileState() {
        return getInt("volatile_state", 0);
    }

    public int getStatus() {
        return getInt("status", 0);
    }

    /**
     * isStarted and isPaused compare only the volatile state, so a download marked finished or
     * failed is neither.
     */
    public boolean isStarted() {
        return getVolatileState() == STATE_STARTED;
    }

    public boolean isPaused() {
        return getVolatileState() == STATE_PAUSED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBundle(toBundle(null));
    }

    public void markFinished() {
        setVolatileState(STATE_FINISHED);
    }

    /**
     * Sets both values on failure: afterwards getVolatileState() returns 5 (STATE_FAILED) and
     * getStatus() returns 10.
     */
    public void markError() {
        setVolatileState(STATE_FAILED);
        setStatus(STATUS_STOPPED);
    }

    public String getDownloadedPath() {
        return getString("downloaded_path", null);
    }

    public String getTempPath() {
        return getString("temp_path", null);
    }

    public String getFilename() {
        return getString("filename", null);
    }

    public long getSize() {
        return getLong("size", 0L);
    }

    /**
     * Deletes the file at the temp path only when the path is non-empty and names a regular file,
     * so a directory or a missing file is left alone. The temp path is cleared to "" whether or
     * not a file was removed. Any exception is logged rather than thrown, and if one happens
     * before setTempPath the old path stays.
     */
    public void deleteTempFile() {
        try {
            String tempPath = getTempPath();
            if (StringUtil.isNotEmpty(tempPath)) {
                File file = new File(tempPath);
                Logger.debug("checking temp file: " + file.getAbsolutePath());
                if (file.isFile()) {
                    Logger.debug("deleting file " + file.getAbsolutePath());
                    file.delete();
                }
            }
            setTempPath("");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
