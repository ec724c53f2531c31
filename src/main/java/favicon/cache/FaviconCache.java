/*
 * Caches site icon bitmaps in two tiers, reached through a single process-wide instance: a
 * size-bounded LRU map in memory and PNG files in a favicon folder under the app's files
 * directory. Reads check memory first, then decode the file and copy the result into memory;
 * writes put the bitmap into memory and then write the PNG. The URL methods key entries by the
 * URL's host, while the key methods use the caller's string as given, and both share the same
 * memory map and file naming. Failures of any kind are logged and end in a null result or a
 * skipped write.
 */
package favicon.cache;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.ui.core.util.AppContext;
import app.ui.core.util.Digest;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

public class FaviconCache {
    public static FaviconCache sInstance;
    public static final Object sLock = new Object();
    // Memory cache limited to 4 MB of bitmap bytes
    public LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(4194304) {
        // Each entry costs its bitmap's byte count: a 64x64 icon at 4 bytes per pixel costs 16384
        // bytes, so about 256 fit before the least recently used one is evicted. If the count
        // cannot be read, the entry costs 0 and does not count against the limit.
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            try {
                return value.getByteCount();
            } catch (Throwable e) {
                return 0;
            }
        }
    };

    /**
     * Creates the folder on each call if it is missing; the result of mkdirs is not checked, so a
     * failure shows up only later, when opening the file throws and the caller's catch logs it.
     */
    private File getCacheDir() {
        File dir = new File(AppContext.getContext().getFilesDir(), "favicon");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Creates the single instance lazily under sLock, so concurrent first calls still get the same
     * object.
     */
    public static FaviconCache getInstance() {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new FaviconCache();
            }
            return sInstance;
        }
    }

    /**
     * Returns null when the key is empty or hashing fails, and callers treat that as the disk tier
     * being unavailable for this key.
     */
    private File fileFor(String memKey) {
        try {
            if (!StringUtil.notEmpty(memKey)) {
                Logger.warn("bad key");
                return null;
            }
            String mdkey = md5Key(memKey);
            if (!StringUtil.notEmpty(mdkey)) {
                Logger.warn("make filename failed");
                return null;
            }
            return new File(getCacheDir(), mdkey);
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    private void cacheInMemory(String url, Bitmap icon) {
        synchronized (this) {
            this.mMemoryCache.put(url, icon);
        }
    }

    private String validateUrl(String url) {
        try {
            if (StringUtil.notEmpty(url)) {
                return url;
            }
            Logger.warn("bad url");
            return null;
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    // The host of the URL is used as the cache key
    private String extractHost(String url) {
        try {
            if (!StringUtil.notEmpty(url)) {
                Logger.warn("bad url");
                return null;
            }
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    private Bitmap getFromMemory(String memKey) {
        synchronized (this) {
            return this.mMemoryCache.get(memKey);
        }
    }

    /**
     * Hashes the key's bytes, in the platform default charset, with MD5 and appends .png, so file
     * names hold only hex digits whatever characters the host or key contains.
     */
    private String md5Key(String memKey) {
        try {
            if (!StringUtil.notEmpty(memKey)) {
                Logger.warn("bad memory key");
                return null;
            }
            byte[] msgDigest = Digest.digest("MD5", memKey.getBytes());
            if (msgDigest == null || msgDigest.length <= 0) {
                Logger.warn("md failed");
                return null;
            } else {
                return StringUtil.toHex(msgDigest) + ".png";
            }
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Two URLs on the same host share one entry. The lock covers the memory check, the file lookup
     * and the decode, so a putBitmap cannot write the file mid-decode; the decoded bitmap is put
     * into memory after the lock is released.
     */
    public Bitmap getBitmap(String url) {
        try {
            String key = extractHost(url);
            if (!StringUtil.notEmpty(key)) {
                Logger.warn("get key failed: " + url);
                return null;
            }
            Bitmap decoded;
            synchronized (this) {
                Bitmap icon = getFromMemory(key);
                if (icon != null) {
                    Logger.warn("got from cache: " + key);
                    return icon;
                }
                File cacheFile = fileFor(key);
                if (cacheFile == null) {
                    Logger.warn("get file failed: " + key);
                    return null;
                } else if (!cacheFile.isFile()) {
                    return null;
                }
                decoded = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (decoded == null) {
                    Logger.warn("decode file failed: " + cacheFile.getAbsolutePath());
                    return null;
                }
            }
            cacheInMemory(key, decoded);
            Logger.debug("got from file: " + key);
            return decoded;
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Memory is updated before the file, so if the file cannot be opened or written, the icon is
     * still served from memory until it is evicted.
     */
    public void putBitmap(String url, Bitmap icon) {
        try {
            if (!StringUtil.notEmpty(url)) {
                Logger.warn("bad url");
            } else if (icon == null) {
                Logger.warn("bad icon");
            } else {
                String key = extractHost(url);
                if (!StringUtil.notEmpty(key)) {
                    Logger.warn("get memory key failed");
                    return;
                }
                synchronized (this) {
                    cacheInMemory(key, icon);
                    File cacheFile = fileFor(key);
                    if (cacheFile == null) {
                        Logger.warn("get cache file failed");
                        return;
                    }
                    try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                        // PNG is lossless, so the quality value has no effect; try-with-resources
                        // closes the stream even if compress throws.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                Logger.debug("done: " + key);
            }
        } catch (Throwable e) {
            Logger.warn(e);
        }
    }

    /**
     * Same lookup order as getBitmap, but the key is used as given and the lock is taken only
     * inside the memory helpers; a key equal to a host name reads the same entry that the URL
     * methods store.
     */
    public Bitmap getBitmapByKey(String key) {
        try {
            if (!StringUtil.notEmpty(key)) {
                Logger.warn("bad key");
                return null;
            }
            Bitmap icon = getFromMemory(key);
            if (icon != null) {
                Logger.debug("got from cache: " + key);
                return icon;
            }
            File cacheFile = fileFor(key);
            if (cacheFile == null) {
                Logger.warn("get file failed: " + key);
                return null;
            } else if (!cacheFile.isFile()) {
                return null;
            } else {
                Bitmap decoded = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (decoded == null) {
                    Logger.warn("decode file failed: " + cacheFile.getAbsolutePath());
                    return null;
                }
                cacheInMemory(key, decoded);
                Logger.debug("got from file: " + key);
                return decoded;
            }
        } catch (Throwable e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Mirrors putBitmap with the caller's key and without an outer lock around the file write;
     * memory is again filled before the file.
     */
    public void putBitmapByKey(String key, Bitmap icon) {
        try {
            if (!StringUtil.notEmpty(key)) {
                Logger.warn("bad key");
            } else if (icon == null) {
                Logger.warn("bad icon");
            } else {
                cacheInMemory(key, icon);
                File cacheFile = fileFor(key);
                if (cacheFile == null) {
                    Logger.warn("get cache file failed");
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                    icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Logger.debug("done: " + key);
            }
        } catch (Throwable e) {
            Logger.warn(e);
        }
    }
}
