/*
 * Drives the audio cache through its intents under Robolectric, with Host standing in for Android,
 * and checks the broadcasts, statuses and files that result. Each test gets a local HttpServer on
 * a free port of 127.0.0.1. It answers with a fixed 100,000-byte body for most paths, a short HTML
 * page for paths ending in .html, and a 404 for paths starting with /missing. For paths starting
 * with /slow, the body stops after 40,000 bytes until the release latch is counted down.
 * Broadcasts are read through host.newBroadcasts, so each step sees only what it caused, and the
 * request counter shows which downloads reached the server.
 */
package com.garvivo.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the audio cache: AudioCacheService with the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader that it starts, against an HTTP server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key; the extra's own name, such as FROM_URI or TO_PATH, is appended to
     * it.
     */
    private static final String EXTRA = "com.garvivo.radio.extra.";
    /**
     * Body served for audio paths, filled in serve so a downloaded file can be compared byte for
     * byte.
     */
    private final byte[] song = new byte[100_000];
    /**
     * Counts the requests the server receives, which tells a real fetch apart from a cache hit.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds a /slow response after its first 40,000 bytes until counted down, by a test or at the
     * latest by stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A new instance per test, so started services and the broadcast read position never carry
     * over between tests.
     */
    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // The fixed seed gives the same song bytes on every run, so a failure repeats the same
        // way.
        new Random(7).nextBytes(song);
        // Port 0 lets the system choose a free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A path ending in .html gets the small HTML page with an HTML content type; any other
            // path gets the song as audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : song;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the whole body, so the client expects all of it; the status
            // is 404 only for paths starting with /missing, which still carry a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 40,000 bytes are flushed at once, so the client can report progress
                // before a /slow response stalls.
                out.write(body, 0, 40_000);
                out.flush();
                // The await keeps this handler thread, and so the client's copy, halfway until
                // release is counted down.
                if (path.startsWith("/slow"))
                    release.await();
                // Sends the remaining 60,000 bytes of the 100,000-byte song.
                out.write(body, 40_000, body.length - 40_000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        // The trailing slash lets tests append a file name directly, e.g. base + "song.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Frees any handler still waiting in a /slow response before the server stops, so no
        // handler thread is left waiting.
        release.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action) {
        // Explicit intent to AudioCacheService whose action is the prefix plus the given name,
        // e.g. DOWNLOAD gives com.garvivo.radio.AudioCache.action.DOWNLOAD.
        return new Intent("com.garvivo.radio.AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private static List<String> actions(List<Intent> intents) {
        // Keeps the order of the intents and drops the package prefix, so assertions can name
        // actions such as AudioCache.broadcast.SAVED.
        List<String> result = new ArrayList<>();
        for (Intent i : intents)
            result.add(i.getAction().replace("com.garvivo.radio.", ""));
        return result;
    }

    private static Intent find(List<Intent> intents, String action) {
        // Returns the first intent with that action; when none matches, the error lists every
        // action that was sent.
        for (Intent i : intents)
            if (i.getAction().equals("com.garvivo.radio." + action))
                return i;
        throw new AssertionError(action + " not in " + actions(intents));
    }

    private AudioCacheService cache() {
        // Host creates the service again if none is running, e.g. after host.destroy.
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = base + "song.mp3";
        // AUTOPLAY is expected to come back unchanged on the DOWNLOADED broadcast.
        host.start(download(url).putExtra(EXTRA + "AUTOPLAY", true));
        // host.start has already settled, so every broadcast of the whole download is in this
        // list.
        List<Intent> sent = host.newBroadcasts();
        find(sent, "AudioCache.broadcast.DOWNLOADING");
        Intent done = find(sent, "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The cached file is expected in the cache directory under the URL's last path segment.
        assertEquals(new File(cache().getAudioCacheDir(), "song.mp3").getPath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().hasFile(url));
        assertEquals(CacheStatus.DOWNLOADED, cache().getStatus(url));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String url = base + "song.mp3";
        host.start(download(url));
        // Drains the first download's broadcasts so the next list holds only the second request's.
        host.newBroadcasts();
        host.start(download(url));
        // Still one request: a second DOWNLOAD of a cached URL must not reach the server.
        assertEquals(1, requests.get());
        // ALREADY_IN_CACHE is expected as the second broadcast of this request.
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", actions(host.newBroadcasts()).get(1));
        host.start(download(url).putExtra(EXTRA + "OVERWRITE", true));
        // OVERWRITE forces a new fetch even though the file is cached.
        assertEquals(2, requests.get());
        find(host.newBroadcasts(), "AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void htmlAnswersAndHttpErrorsEndInError() throws Exception {
        // An HTML answer to an audio request and a 404 are expected to end the same way: an ERROR
        // broadcast naming the URL, status ERROR and no file at the local name.
        for (String url : new String[]{base + "page.html", base + "missing.mp3"}) {
            host.start(download(url));
            Intent error = find(host.newBroadcasts(), "AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheStatus.ERROR, cache().getStatus(url));
            assertFalse(new File(cache().getLocalName(url)).exists());
        }
    }

    @Test
    public void progressCountsTheBytesCopied() throws Exception {
        host.start(download(base + "song.mp3"));
        // Holds the previous progress value, so each PROGRESS broadcast must report more bytes
        // than the one before.
        long last = 0;
        for (Intent i : host.newBroadcasts())
            if (i.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                assertTrue(i.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > last);
                last = i.getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
                // TOTAL_BYTES must equal the Content-Length that the server declared.
                assertEquals(song.length, i.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
            }
        // The last progress equals all 100,000 bytes, so the copy ran to the end.
        assertEquals(song.length, last);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        // deliver does not settle, so the download can be held partway while the test goes on.
        host.deliver(download(url));
        // Hands on the service that the cache started for this download without settling, so its
        // worker copies in the background.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Polls from a copy of the list, since the worker adds broadcasts from its own thread; the
        // first PROGRESS means the copy is stuck at the server's 40,000-byte pause.
        while (!actions(new ArrayList<>(shadowOf(host.app).getBroadcastIntents())).contains("FileDownloader.broadcast.PROGRESS"))
            Thread.sleep(5);
        // Runs what the worker posted to the main thread, so the cache sees the running download.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, cache().getStatus(url));

        cache().cancelDownload(url);
        // Delivers the service that cancelDownload started while the copy still waits on the
        // server.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // The server resumes only after the cancel is in, so the downloader must act on the cancel
        // mid-copy.
        release.countDown();
        host.settle();
        assertFalse(actions(host.newBroadcasts()).contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheStatus.CANCELLED, cache().getStatus(url));
        // No partial file may be left at the local name after a cancel.
        assertFalse(new File(cache().getLocalName(url)).exists());
    }

    @Test
    public void cancelDropsAQueuedDownload() throws Exception {
        File dir = host.app.getFilesDir();
        // A FileDownloader started directly with a directory as TO_PATH; the slow URL keeps its
        // only worker busy.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "slow.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath()));
        while (!actions(new ArrayList<>(shadowOf(host.app).getBroadcastIntents())).contains("FileDownloader.broadcast.PROGRESS"))
            Thread.sleep(5);
        // This second download waits in the queue, since an IntentService handles one intent at a
        // time.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "song.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath()));
        // CANCEL for the queued URL arrives while it is still waiting in the queue.
        host.deliver(new Intent("com.garvivo.radio.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "song.mp3"));
        release.countDown();
        host.settle();
        List<String> sent = actions(host.newBroadcasts());
        assertTrue(sent.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertTrue(sent.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(sent.contains("FileDownloader.broadcast.ERROR"));
        // One request only: the cancelled song.mp3 never reached the server.
        assertEquals(1, requests.get());
        assertFalse(new File(dir, "song.mp3").exists());
    }

    @Test
    public void aDirectoryTargetSavesUnderTheUrlsFileName() throws Exception {
        File dir = new File(host.app.getFilesDir(), "music");
        dir.mkdirs();
        // The query and the directory part of the URL are expected to be dropped, so
        // shows/song.mp3?x=1 is saved as song.mp3 in the given directory.
        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "shows/song.mp3?x=1")
                .putExtra(EXTRA + "TO_PATH", dir.getPath()));
        Intent done = find(host.newBroadcasts(), "FileDownloader.broadcast.DOWNLOADED");
        assertEquals(new File(dir, "song.mp3").getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = base + "song.mp3";
        host.start(download(url));
        // The path is read before DELETE, because afterwards the item no longer has a file.
        File file = new File(cache().getPath(url));
        host.newBroadcasts();
        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Intent deleted = find(host.newBroadcasts(), "AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache().hasFile(url));
        // The item stays in the cache with status READY instead of being removed.
        assertEquals(CacheStatus.READY, cache().getStatus(url));
    }

    @Test
    public void saveCacheThenLoadCacheInANewService() throws Exception {
        // Fills one item by direct calls so that SAVE_CACHE has something to write.
        cache().setPath("http://radio/a.mp3", "/music/a.mp3");
        cache().setItemInfo("http://radio/a.mp3", 4, CacheStatus.DOWNLOADED);
        cache().setSaved("http://radio/a.mp3", true);
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "week.dat"));
        find(host.newBroadcasts(), "AudioCache.broadcast.SAVED");
        // Destroying the service means the next start gets a new instance that only the file can
        // fill.
        host.destroy(AudioCacheService.class);

        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "week.dat"));
        find(host.newBroadcasts(), "AudioCache.broadcast.LOADED");
        CacheItem item = cache().getItem("http://radio/a.mp3");
        assertEquals("/music/a.mp3", item.path);
        assertEquals(4, item.day);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.saved);

        // Loading a file that does not exist still reports LOADED and leaves the cache without the
        // earlier item.
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "new.dat"));
        find(host.newBroadcasts(), "AudioCache.broadcast.LOADED");
        assertFalse(cache().containsItem("http://radio/a.mp3"));
    }

    @Test
    public void aFileThatIsNotACacheDoesNotLoad() throws Exception {
        // A plain text file in the app's files directory, not written by SAVE_CACHE.
        Files.write(new File(host.app.getFilesDir(), "notes.txt").toPath(), "not a cache".getBytes());
        cache().setStatus("http://radio/a.mp3", CacheStatus.READY);
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "notes.txt"));
        find(host.newBroadcasts(), "AudioCache.broadcast.ERROR");
        // The failed load keeps the items that were there before it.
        assertTrue(cache().containsItem("http://radio/a.mp3"));
    }

    @Test
    public void requestPlaySavesTheLoadedFileBeforeLoadingAnother() throws Exception {
        // Binds as a client in the same process would and takes the service from the
        // ServiceBinder.
        AudioCacheService service = ((ServiceBinder) cache().onBind(cacheIntent("START"))).getService();
        // Nothing is loaded yet, so only a load runs: the loader's broadcast, then the cache's.
        service.requestPlay("monday.dat");
        host.settle();
        assertEquals(List.of("AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), actions(host.newBroadcasts()));
        // Adds an item so that the next switch has something to save.
        service.setStatus("http://radio/monday.mp3", CacheStatus.READY);
        host.newBroadcasts();

        // Switching files saves the loaded one before loading the new one, and the order of the
        // four broadcasts shows it.
        service.requestPlay("tuesday.dat");
        host.settle();
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), actions(host.newBroadcasts()));
        // The monday item belongs to the saved file, so it is gone once tuesday.dat is loaded.
        assertFalse(service.containsItem("http://radio/monday.mp3"));

        service.requestPlay("monday.dat");
        host.settle();
        // Loading monday.dat again brings back the item from the file written on the switch.
        assertTrue(service.containsItem("http://radio/monday.mp3"));
        host.newBroadcasts();

        // onDestroy saves the loaded file.
        new File(host.app.getFilesDir(), "monday.dat").delete();
        // monday.dat was deleted just before, so its existing again afterwards shows that the save
        // on destroy wrote it.
        host.destroy(AudioCacheService.class);
        // The saver runs as a service of its own, so settle is needed before its broadcast
        // appears.
        host.settle();
        assertEquals("monday.dat", find(host.newBroadcasts(), "AudioCacheSaver.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(host.app.getFilesDir(), "monday.dat").exists());
    }

    @Test
    public void statusChangesGoOutAndToTheListenerBeforeAndAfterALoad() throws Exception {
        List<String> heard = new ArrayList<>();
        AudioCacheService service = ((ServiceBinder) cache().onBind(cacheIntent("START"))).getService();
        // Records each change as "url status" to check both what reached the listener and the
        // order.
        service.setListener((url, status) -> heard.add(url + " " + status));
        // Set before the load, so this change must reach the listener as well as a STATUS_CHANGE
        // broadcast.
        service.setStatus("http://radio/a.mp3", CacheStatus.QUEUED);
        host.start(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.dat"));
        // SET_ITEM takes the status by its enum name and the day as an int.
        host.start(cacheIntent("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://radio/b.mp3")
                .putExtra(EXTRA + "STATUS", "DOWNLOADED").putExtra(EXTRA + "DAY", 6));
        // The change after LOAD_CACHE is still heard, so loading a file keeps the listener in
        // place.
        assertEquals(List.of("http://radio/a.mp3 QUEUED", "http://radio/b.mp3 DOWNLOADED"), heard);
        // find returns the first STATUS_CHANGE, the one sent for QUEUED.
        Intent change = find(host.newBroadcasts(), "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(6, service.getItem("http://radio/b.mp3").day);
    }
}
