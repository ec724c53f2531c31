/*
 * Runs downloads for callers of the Downloader binder interface. Every public call takes this
 * object's lock, looks the caller's Download up by id in the kept list, changes that record and
 * rewrites the whole list to the store file. start registers an OkHttp call in running and hands
 * it to a thread of its own. That thread's fetch streams the body into the temp file and finally
 * renames it to the downloaded path. The fetch thread takes the same lock for each step and checks
 * that its call is still the registered one, so pause, cancel and remove end it just by
 * unregistering and cancelling the call.
 */
package app.ui.core.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.download.Download;

import download.ipc.Downloader;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download service's binder. It keeps the download records in a file, so they survive a
 * restart, and fetches each started download over HTTP into the download folder.
 * Status 0 marks a download that is not over yet, STATUS_STOPPED (= STATUS_DONE) one that is over;
 * the volatile state tells how it ended: finished, failed, or none when it was cancelled.
 * A status below 0 in a query matches every status.
 */
public class ChannelData extends Downloader.Stub {

    /**
     * Name of the JSON file in the app's internal files folder that holds every kept record.
     */
    private static final String STORE = "downloads.json";

    /**
     * One client shared by every fetch, so all downloads use the same OkHttp connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Filled lazily by records() and null until then, so read it through records() rather than
     * directly.
     */
    private List<Download> downloads;

    /**
     * The running fetch of each download id. A fetch stops as soon as it is no longer the one
     * registered here.
     */
    private final Map<Long, Call> running = new HashMap<>();

    /**
     * The caller's id is not kept: insert gives the record the next free id. Nothing is fetched
     * until start is called.
     */
    @Override
    public synchronized void add(Download download) {
        if (download != null) {
            insert(download).setVolatileState(Download.STATE_WAITING);
            save();
        }
    }

    /**
     * A download not kept yet is inserted first and gets a new id. A record with a registered call
     * or a finished state is left alone, so repeated start calls never open a second fetch.
     */
    @Override
    public synchronized void start(Download download) {
        if (download == null) {
            return;
        }

        Download record = find(download.getId());
        if (record == null) {
            record = insert(download);
        }
        if (running.containsKey(record.getId()) || record.getVolatileState() == Download.STATE_FINISHED) {
            return;
        }

        // Only http and https links can be fetched (not data: or blob: ones).
        if (HttpUrl.parse(String.valueOf(record.getUrl())) == null) {
            record.markError();
            save();
            return;
        }

        // Status 0: not over yet.
        record.setStatus(0);
        record.start();
        // A temp path kept from an earlier attempt is reused, so a resumed download appends to the
        // same partial file; a first attempt uses the final path plus .tmp, e.g. a.pdf.tmp beside
        // a.pdf.
        if (!StringUtil.isNotEmpty(record.getTempPath())) {
            record.setTempPath(record.getDownloadedPath() + ".tmp");
        }
        save();

        Request.Builder builder = new Request.Builder().url(record.getUrl());
        if (StringUtil.isNotEmpty(record.getUserAgent())) {
            builder.header("User-Agent", record.getUserAgent());
        }
        // File.length() is 0 for a missing file, so a first attempt sends no Range header; with
        // 1000 bytes on disk the header is bytes=1000- and asks for the rest.
        long offset = new File(record.getTempPath()).length();
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        Call call = client.newCall(builder.build());
        // Registered under the lock before the thread starts, so the thread's first ownership
        // check already sees this call.
        running.put(record.getId(), call);

        final Download target = record;
        new Thread(() -> fetch(target, call, offset), "download-" + record.getId()).start();
    }

    @Override
    public synchronized void pause(Download download) {
        // Only a download whose fetch was still registered is paused and saved; a waiting or
        // failed one is left as it is.
        Download record = download == null ? null : find(download.getId());
        if (record != null && stop(record)) {
            record.pause();
            save();
        }
    }

    @Override
    public synchronized void cancel(Download download) {
        // A download already over is left untouched. Otherwise the fetch is ended and
        // deleteTempFile is called, then progress is reset before the record is marked over with
        // no state.
        Download record = download == null ? null : find(download.getId());
        if (record != null && record.getStatus() != Download.STATUS_STOPPED) {
            stop(record);
            record.deleteTempFile();
            record.setVolatileState(Download.STATE_NONE);
            record.setProgress(0);
            record.setStatus(Download.STATUS_STOPPED);
            save();
        }
    }

    @Override
    public synchronized void remove(Download download) {
        // Unlike cancel, this works in any status and drops the record, so later queryByIds calls
        // report its id as STATUS_NOT_FOUND.
        Download record = download == null ? null : find(download.getId());
        if (record != null) {
            stop(record);
            record.deleteTempFile();
            records().remove(record);
            save();
        }
    }

    /**
     * One record per id; an id that is not kept gives a record with status STATUS_NOT_FOUND.
     */
    @Override
    public synchronized List<Download> queryByIds(int[] ids, int status) {
        // Placeholders skip the status test. Example: ids {3, 9} with only 3 kept and status 0
        // gives record 3 if its status is 0, plus a placeholder for 9 in any case.
        List<Download> result = new ArrayList<>();
        for (int id : ids == null ? new int[0] : ids) {
            Download record = find(id);
            if (record == null) {
                Download missing = new Download();
                missing.setId(id);
                missing.setStatus(Download.STATUS_NOT_FOUND);
                result.add(missing);
            } else if (status < 0 || record.getStatus() == status) {
                result.add(copy(record));
            }
        }
        return result;
    }

    /**
     * The records that hold every value the filter holds, among the given ids (all when none).
     */
    @Override
    public synchronized List<Download> queryWithFilter(Download filter, int[] ids, int status) {
        // A null filter gives an empty bundle, so only the status and id tests apply;
        // getDownloadsByStatus relies on this.
        Bundle values = filter == null ? new Bundle() : filter.toBundle(null);
        List<Download> result = new ArrayList<>();
        for (Download record : records()) {
            boolean match = status < 0 || record.getStatus() == status;
            if (ids != null && ids.length > 0) {
                boolean listed = false;
                for (int id : ids) {
                    listed |= id == record.getId();
                }
                match &= listed;
            }
            Bundle own = record.toBundle(null);
            for (String key : values.keySet()) {
                // Compared as text, so an int in the filter matches the same number kept as a
                // long, as records() loads it. A key the record lacks matches only a null filter
                // value.
                match &= String.valueOf(values.get(key)).equals(String.valueOf(own.get(key)));
            }
            if (match) {
                result.add(copy(record));
            }
        }
        return result;
    }

    @Override
    public synchronized List<Download> getDownloadsByStatus(int status) {
        return queryWithFilter(null, null, status);
    }

    /**
     * Runs on the download thread. Each step that touches the record or the file holds this
     * object's lock and first checks that call is still registered for the id. Once pause, cancel
     * or remove has unregistered it, the thread returns without writing anything more.
     */
    private void fetch(Download record, Call call, long offset) {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // A server that ignores the range sends the whole file again.
            boolean append = response.code() == 206;
            // done counts bytes of the whole file. After a 206 partial response it starts at the
            // bytes already on disk; after a 200 it starts at 0 and the temp file is rewritten.
            long done = append ? offset : 0;
            long length = response.body().contentLength();
            File temp;
            synchronized (this) {
                if (running.get(record.getId()) != call) {
                    return;
                }
                temp = new File(record.getTempPath());
                // An unknown length (-1) leaves size 0, which holds progress at 0 until the end.
                // Example: offset 1000 and a 206 with 4000 bytes gives size 5000.
                record.setSize(length < 0 ? 0 : done + length);
                if (response.header("ETag") != null) {
                    record.setEtag(response.header("ETag"));
                }
                if (response.header("Last-Modified") != null) {
                    record.setLastModified(response.header("Last-Modified"));
                }
                // Saved before any byte is read, so size, ETag and Last-Modified are kept even if
                // the transfer fails later.
                save();
            }

            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    synchronized (this) {
                        // Checked before every write, so after stop() has run no further bytes
                        // reach the temp file.
                        if (running.get(record.getId()) != call) {
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Example: size 5000 and done 3000 give 60. A save happens only when the
                        // percentage changes, so at most about a hundred per fetch instead of one
                        // per 8 KB buffer.
                        int progress = record.getSize() > 0 ? (int) (done * 100 / record.getSize()) : 0;
                        if (progress != record.getVolatileProgress()) {
                            record.setProgress(progress);
                            save();
                        }
                    }
                }
            }

            synchronized (this) {
                if (running.get(record.getId()) != call) {
                    return;
                }
                // Unregistered before the rename, so from here on this fetch counts as ended.
                running.remove(record.getId());
                File file = new File(record.getDownloadedPath());
                file.delete();
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot move " + temp + " to " + file);
                }
                // Clearing the temp path makes a later start derive a fresh one. The size becomes
                // the bytes actually received, which also covers a server that sent no length.
                record.setTempPath("");
                record.setSize(done);
                record.setProgress(100);
                record.markFinished();
                record.setStatus(Download.STATUS_DONE);
                save();
                Logger.info("downloaded " + file);
            }
        } catch (Throwable e) {
            // Non-success HTTP statuses arrive here through the IOException thrown above and end
            // in markError, like any read or write failure.
            synchronized (this) {
                // A paused, cancelled or removed download is no longer registered: its call was
                // cancelled on purpose.
                if (running.get(record.getId()) == call) {
                    Logger.error(e);
                    running.remove(record.getId());
                    record.markError();
                    save();
                }
            }
        }
    }

    /**
     * Ends the running fetch of the record, if any; true when there was one.
     */
    private boolean stop(Download record) {
        // Removing the call first is what makes the fetch thread's next check fail; cancel() then
        // breaks a blocked connect or read so the thread stops waiting on the network.
        Call call = running.remove(record.getId());
        if (call != null) {
            call.cancel();
        }
        return call != null;
    }

    /**
     * Keeps a copy of a new download under the next free id, with its file path in its
     * destination folder (the download folder unless it names one).
     */
    private Download insert(Download download) {
        // The id is one more than the highest kept id, so an empty list gives 1, and removing the
        // top record lets its id be given again.
        Download record = copy(download);
        long id = 0;
        for (Download kept : records()) {
            id = Math.max(id, kept.getId());
        }
        record.setId(id + 1);

        File dir = StringUtil.isNotEmpty(record.getDestDir()) ? new File(record.getDestDir()) : downloadDir();
        dir.mkdirs();
        if (!StringUtil.isNotEmpty(record.getFilename())) {
            // Without a caller-given name, one is guessed from the URL, Content-Disposition and
            // MIME type.
            record.setFilename(URLUtil.guessFileName(record.getUrl(), record.getDisposition(), record.getMimeType()));
        }
        // A name already in the folder or given to another download gets a number.
        String name = record.getFilename();
        // The number goes before the last dot unless the only dot leads the name: a.pdf gives
        // a-1.pdf, a-2.pdf; archive.tar.gz gives archive.tar-1.gz; .nomedia gives .nomedia-1.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(dir, name);
        // The new record is not in the list yet, so only other records' paths are checked.
        // queryWithFilter re-enters the lock this thread already holds.
        for (int i = 1; file.exists() || !queryWithFilter(pathFilter(file), null, -1).isEmpty(); i++) {
            file = new File(dir, name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        record.setFilename(file.getName());
        record.setDownloadedPath(file.getAbsolutePath());
        // Added but not saved here; add and start save afterwards.
        records().add(record);
        return record;
    }

    private static Download pathFilter(File file) {
        Download filter = new Download();
        filter.setDownloadedPath(file.getAbsolutePath());
        return filter;
    }

    private static File downloadDir() {
        Context context = AppContext.getContext();
        // getExternalFilesDir gives null when shared storage is unavailable; the Downloads folder
        // under the internal files dir is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
    }

    private Download find(long id) {
        for (Download record : records()) {
            if (record.getId() == id) {
                return record;
            }
        }
        return null;
    }

    private static Download copy(Download download) {
        return new Download(download.toBundle(null));
    }

    private static File store() {
        return new File(AppContext.getContext().getFilesDir(), STORE);
    }

    /**
     * Read from the file on first use. A download that was running when the process ended
     * comes back paused.
     */
    private List<Download> records() {
        // Every JSON number is read back as a long and every other value as a string. If reading
        // fails part way, the records read so far stay; the rest are lost at the next save, which
        // rewrites the file.
        if (downloads == null) {
            downloads = new ArrayList<>();
            try {
                File file = store();
                if (file.isFile()) {
                    JSONArray array = new JSONArray(new String(AppContext.readBytes(file), "UTF-8"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        Bundle bundle = new Bundle();
                        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            Object value = json.get(key);
                            if (value instanceof Number) {
                                bundle.putLong(key, ((Number) value).longValue());
                            } else {
                                bundle.putString(key, String.valueOf(value));
                            }
                        }
                        Download record = new Download(bundle);
                        if (record.isStarted()) {
                            // No call is registered after a restart, so such a download needs a
                            // new start to go on.
                            record.pause();
                        }
                        downloads.add(record);
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
        return downloads;
    }

    /**
     * Rewrites the whole file from the in-memory list each time; every caller holds the lock, so
     * writes never interleave. A failed write is only logged, leaving the file behind memory until
     * a later save succeeds.
     */
    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Download record : records()) {
                Bundle bundle = record.toBundle(null);
                JSONObject json = new JSONObject();
                for (String key : bundle.keySet()) {
                    json.put(key, bundle.get(key));
                }
                array.put(json);
            }
            AppContext.writeBytes(store(), array.toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
