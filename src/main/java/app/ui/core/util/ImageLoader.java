/*
 * A lazily created single instance runs each load on a pool of two worker threads. The worker
 * fetches the URL with OkHttp and decodes the body into a bitmap, then posts the result to the
 * main thread through AppContext.post. The caller's token travels inside the Callback and comes
 * back unchanged. At most two fetches run at a time; further loads wait in the executor's queue.
 */
package app.ui.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches and decodes images over HTTP off the main thread and answers on it, with the token the
 * caller gave, so a caller can drop an answer that comes too late.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public abstract static class Callback {
        private final int token;

        public Callback(int token) {
            this.token = token;
        }

        /** bitmap is null when the image could not be fetched or decoded. */
        public abstract void onLoaded(Bitmap bitmap, int token);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(final String url, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // try-with-resources closes the response and its body on every path. A non-2xx
                // status, a network error or bytes that cannot be decoded all leave bitmap null.
                try (Response response = client.newCall(new Request.Builder().get().url(url).build()).execute()) {
                    if (response.isSuccessful()) {
                        byte[] data = response.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        Logger.error("failed: " + response);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }

                final Bitmap result = bitmap;
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread exactly once per load, even after a failure.
                        callback.onLoaded(result, callback.token);
                    }
                });
            }
        });
    }
}
