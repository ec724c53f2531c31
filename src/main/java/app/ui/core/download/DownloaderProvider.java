/*
 * Binds DownloadService lazily and shares its Downloader through static state. getDownloader
 * answers at once when connected; otherwise it queues the listener and starts a single bind.
 * deliver stores the result and drains the queue whether the bind connected or failed, and after a
 * failure listeners get null. A disconnect clears the cached downloader, so later calls queue
 * until the service connects again. Permissions separately wraps a Dexter request for
 * external-storage write access and reports the outcome as a Result.
 */
package app.ui.core.download;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.ui.core.Result;
import app.ui.core.ResultCallback;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.telritra.quickbrowser.download.DownloadService;

import download.ipc.Downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the download service (it runs in its own process) and hands its Downloader to the
 * listeners, on the main thread. The first call binds; the calls made before the service is
 * connected wait for it.
 */
public class DownloaderProvider {

    public interface DownloaderListener {
        void onDownloader(Downloader downloader);
    }

    /**
     * Null until the service connects, and null again after a disconnect or a failed bind.
     */
    private static Downloader downloader;

    /**
     * True from an accepted bindService call until deliver(null); it stops repeated calls from
     * binding twice.
     */
    private static boolean binding;

    /**
     * Listeners queued while a bind is pending; each one is called once and then dropped.
     */
    private static final List<DownloaderListener> waiting = new ArrayList<>();

    private static final Permissions permissions = new Permissions();

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the binder into the Downloader interface and drains the queue with it.
            deliver(Downloader.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system connects again when it restarts the service.
            Logger.warn("download service disconnected");
            // binding stays true, so later calls queue and wait for onServiceConnected instead of
            // binding again.
            downloader = null;
        }
    };

    /**
     * A null listener only binds the service.
     */
    public static void getDownloader(DownloaderListener listener) {
        // Already connected: answers synchronously without touching the queue.
        if (downloader != null) {
            if (listener != null) {
                listener.onDownloader(downloader);
            }
            return;
        }

        if (listener != null) {
            waiting.add(listener);
        }
        if (!binding) {
            Context context = AppContext.getContext();
            // Records whether bindService accepted the request; BIND_AUTO_CREATE starts the
            // service if it is not running.
            binding = context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
            if (!binding) {
                Logger.error("cannot bind the download service");
                // Every queued listener, including this one, receives null at once.
                deliver(null);
            }
        }
    }

    private static void deliver(Downloader connected) {
        downloader = connected;
        // Without a downloader the next call binds again.
        binding = connected != null;
        // Drained from a copy, so a listener that calls getDownloader during the loop cannot
        // change the list being walked.
        List<DownloaderListener> listeners = new ArrayList<>(waiting);
        waiting.clear();
        for (DownloaderListener listener : listeners) {
            // A failing listener is logged and does not stop the others.
            try {
                listener.onDownloader(connected);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    public static Permissions permissions() {
        return permissions;
    }

    public static class Permissions {
        /**
         * Asks for the storage permission that downloads need. The result code is 0 when it is
         * granted and -2 when it is refused.
         */
        public void checkPermission(Activity activity, final ResultCallback callback) {
            Dexter.withActivity(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    callback.onResult(new Result(0, "granted"));
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    callback.onResult(new Result(-2, "refused"));
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                    // Continues straight to the system prompt without showing a rationale.
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }
}
