/*
 * Runs ChannelData against a local HttpServer from the JDK on a free port. The tests cover the
 * whole life of a download: start, pause, resume with a Range request, a second file with a new
 * name, cancel, remove, and a failure on a missing path. The slow path sends half the response and
 * then waits on a latch, so the download can be caught mid-way. stopServer opens the latch so no
 * handler thread stays blocked. Records are looked up by id with queryByIds, and new ChannelData
 * instances show the records outlive the one that made them.
 */
package app.ui.core.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.ui.core.util.AppContext;

import com.sun.net.httpserver.HttpServer;
import com.telritra.quickbrowser.download.Download;

import download.ipc.Downloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * 64 KiB served for every .bin path. It is filled in startServer with a pattern that is not
     * constant, so halves appended in the wrong place would not compare equal.
     */
    private final byte[] body = new byte[64 * 1024];
    /**
     * Counted down only in stopServer. Until then the slow handler waits up to 10 seconds after
     * sending its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /**
     * "/file.bin" answers at once; "/slow.bin" sends half of the file and waits; a range request
     * gets the rest at once; other paths are not found.
     */
    @Before
    public void startServer() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port. A backlog of 0 leaves the queue length to the
        // system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Any path not ending in .bin gets 404 with no body, which aMissingFileFails uses with
            // /missing.txt.
            if (!path.endsWith(".bin")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (range != null) {
                // Strips every non-digit, so "bytes=32768-" gives 32768. The answer is then a 206
                // with the remaining 65536 − 32768 = 32768 bytes.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.sendResponseHeaders(206, body.length - from);
                exchange.getResponseBody().write(body, from, body.length - from);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // The first 32768 bytes are flushed so the downloader sees progress, then the
                // handler blocks until the latch opens.
                if (path.equals("/slow.bin")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    out.write(body, body.length / 2, body.length / 2);
                } else {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a blocked slow handler does not hold
        // up the range request that resumes it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private static Download download(String url) {
        Download download = new Download();
        download.setUrl(url);
        return download;
    }

    private static Download await(Downloader downloader, long id, int state) throws Exception {
        // Polls the record every 20 ms until it reaches state. A STARTED state only counts once
        // some bytes have arrived, so the pause that follows leaves a non-empty temp file.
        long end = SystemClock.uptimeMillis() + 10000;
        while (true) {
            // A status filter of -1 is passed for every lookup that should not be filtered, and
            // the first record returned is taken.
            Download record = downloader.queryByIds(new int[]{(int) id}, -1).get(0);
            if (record.getVolatileState() == state && (state != Download.STATE_STARTED || record.getVolatileProgress() > 0)) {
                return record;
            }
            assertTrue("state " + state + " not reached", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void pausesResumesCancelsAndRemovesAndKeepsRecords() throws Exception {
        ChannelData downloader = new ChannelData();
        downloader.start(download(base + "/slow.bin"));
        // The first download gets id 1.
        await(downloader, 1, Download.STATE_STARTED);

        // A new binder (the service process restarted) finds the record, no longer running.
        Download kept = new ChannelData().getDownloadsByStatus(-1).get(0);
        assertEquals(base + "/slow.bin", kept.getUrl());
        // In the new instance the kept record counts as paused.
        assertTrue(kept.isPaused());

        // The pause goes through the running downloader, but with the record read from the second
        // instance.
        downloader.pause(kept);
        Download paused = await(downloader, 1, Download.STATE_PAUSED);
        // The temp file holds the bytes received so far, and the paused record's status is 0.
        assertTrue(new File(paused.getTempPath()).length() > 0);
        assertEquals(0, paused.getStatus());

        // Resuming asks for the rest only and appends it.
        downloader.start(paused);
        Download done = await(downloader, 1, Download.STATE_FINISHED);
        // The finished file equals the whole body, and the temp file is gone.
        assertArrayEquals(body, Files.readAllBytes(new File(done.getDownloadedPath()).toPath()));
        assertFalse(new File(paused.getTempPath()).exists());

        downloader.start(download(base + "/slow.bin"));
        Download second = await(downloader, 2, Download.STATE_STARTED);
        // The same URL again gets id 2 and the name slow-1.bin, since slow.bin already exists.
        assertEquals("slow-1.bin", second.getFilename());
        downloader.cancel(second);
        // Once cancelled, the record is still found under STATUS_STOPPED with state NONE, and its
        // temp file is deleted.
        Download cancelled = downloader.queryByIds(new int[]{2}, Download.STATUS_STOPPED).get(0);
        assertEquals(Download.STATE_NONE, cancelled.getVolatileState());
        assertFalse(new File(second.getTempPath()).exists());

        downloader.remove(cancelled);
        // After remove, id 2 reports STATUS_NOT_FOUND, and a fresh instance lists only the
        // finished first download as done.
        assertEquals(Download.STATUS_NOT_FOUND, downloader.queryByIds(new int[]{2}, -1).get(0).getStatus());
        List<Download> left = new ChannelData().getDownloadsByStatus(Download.STATUS_DONE);
        assertEquals(1, left.size());
        assertEquals(Download.STATE_FINISHED, left.get(0).getVolatileState());
    }

    @Test
    public void aMissingFileFails() throws Exception {
        ChannelData downloader = new ChannelData();
        downloader.start(download(base + "/missing.txt"));
        Download failed = await(downloader, 1, Download.STATE_FAILED);
        // The 404 leaves the record stopped and no downloaded file behind.
        assertEquals(Download.STATUS_STOPPED, failed.getStatus());
        assertFalse(new File(failed.getDownloadedPath()).exists());
    }
}
