/*
 * Checks FaviconCache. An icon stored under one URL is returned for any URL on the same host and
 * for no other host, and a fresh cache loads it back from disk. Writing forty entries must also
 * not leave file descriptors open.
 */
package favicon.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.ui.core.util.AppContext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
public class FaviconCacheTest {

    @Test
    public void keepsOneIconPerHostInMemoryAndOnDisk() {
        AppContext.init(RuntimeEnvironment.getApplication());
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        FaviconCache cache = new FaviconCache();
        cache.putBitmap("https://a.example/page", icon);
        // Returns the very same instance, so this hit comes from memory and is keyed by host
        // alone; the path does not matter.
        assertSame(icon, cache.getBitmap("https://a.example/other"));
        assertNull(cache.getBitmap("https://b.example/page"));

        // a new cache reads the icon back from its file
        assertEquals(Color.RED, new FaviconCache().getBitmap("http://a.example/").getPixel(8, 8));

        // each stored file is closed once written
        int open = new File("/proc/self/fd").list().length;
        // Forty writes in all, two per pass, while the descriptor count may grow by fewer than 10.
        // A stream left open on each write would exceed that. /proc/self/fd lists this process's
        // open descriptors, so this check needs Linux.
        for (int i = 0; i < 20; i++) {
            cache.putBitmap("https://h" + i + ".example/", icon);
            cache.putBitmapByKey("k" + i, icon);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
