/*
 * Runs the same tests against each of ten Radio…_PlaylistManager classes, looked up by number,
 * with Host delivering every intent as Android would. Each run also names the Playlist getters its
 * variant is expected to copy into an expanded playlist, and whether the held playlist's own track
 * stays ahead of the new ones. Static members are reached by matching a name pattern against
 * declared methods, since the variants name the same calls differently. Results are read from the
 * last broadcast a job ends with and from the status stored in the manager's shared preferences.
 */
package com.garvivo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The jobs of the ten playlist managers, each started as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by every manager, while action names and preference names carry each
     * manager's number.
     */
    private static final String EXTRA = "com.garvivo.radio.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each array names the Playlist getters that a group of variants is expected to copy when
        // expanding.
        String[] locationInfo = {"getLocation", "getInfo", "getSettings", "getTimestamp"};
        String[] descriptionLink = {"getDescription", "getCategory", "getLink", "getVersion"};
        String[] indexPosition = {"getCurrentIndex", "getPosition", "getRepeatMode"};
        String[] imageLanguage = {"getDescription", "getImageUrl", "getLanguage", "getGenre"};
        String[] createdModified = {"getCreated", "getModified", "getOptions"};
        // Variants come in pairs that share a getter group; the boolean says whether the held
        // playlist's one track is kept.
        return Arrays.asList(new Object[][]{
                {"115573", locationInfo, false}, {"115574", locationInfo, false},
                {"115575", descriptionLink, false}, {"115576", descriptionLink, false},
                {"115577", indexPosition, true}, {"115578", indexPosition, true},
                {"115591", imageLanguage, false}, {"115593", imageLanguage, false},
                {"115594", createdModified, true}, {"115684", createdModified, true}});
    }

    private final Host host = new Host();
    private final String number;
    private final Class<?> manager;
    private final String[] copiedFields;
    /**
     * 1 when the held track is kept, else 0; it is added to the expected track counts and indices.
     */
    private final int keptTracks;

    public PlaylistManagerTest(String number, String[] copiedFields, boolean keepsTracks) throws Exception {
        this.number = number;
        // The class name is built from the number, e.g. 115573 gives
        // com.garvivo.radio.Radio115573_PlaylistManager.
        this.manager = Class.forName("com.garvivo.radio.Radio" + number + "_PlaylistManager");
        this.copiedFields = copiedFields;
        this.keptTracks = keepsTracks ? 1 : 0;
    }

    private Intent intent(String action, String... extras) {
        Intent intent = new Intent("com.garvivo.radio.Radio" + number + ".PlaylistManager.action." + action).setClass(host.app, manager);
        // Extras come as name-value pairs of strings, e.g. "FILENAME", "old.dat" puts old.dat
        // under EXTRA + FILENAME.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        return intent;
    }

    private Intent expand() {
        // The four string-array resource ids that the expand reads files, titles, descriptions and
        // track types from.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private Intent load(String filename, long maxAge) {
        // The maximum age in milliseconds that a saved file may have and still load, passed as a
        // long.
        return intent("LOAD", "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intent and returns the one broadcast it ends with, as "NAME STATUS". */
    private String run(Intent intent) throws Exception {
        // host.start settles first, so the last broadcast is the one the whole job ended with.
        host.start(intent);
        List<Intent> sent = host.newBroadcasts();
        Intent last = sent.get(sent.size() - 1);
        // Keeps the part after the last dot and appends STATUS when present, e.g.
        // "PLAYLIST_NOT_LOADED STALE" or just "PLAYLIST_LOADED".
        String name = last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
        return last.hasExtra(EXTRA + "STATUS") ? name + " " + last.getStringExtra(EXTRA + "STATUS") : name;
    }

    private Object call(String namePattern, Object... args) throws Exception {
        // Invokes the first declared method whose name matches the pattern and whose parameter
        // count fits, with a null target, so only static methods work here.
        for (Method m : manager.getDeclaredMethods())
            if (m.getName().matches(namePattern) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(namePattern);
    }

    private void hold(Playlist playlist) throws Exception {
        call("set(Loaded|Current)Playlist", playlist);
    }

    private Playlist held() throws Exception {
        return (Playlist) call("get(Loaded|Current)Playlist");
    }

    private PlaylistStatus storedStatus() throws Exception {
        // The pattern covers the names the variants use for reading their stored status.
        return (PlaylistStatus) call("getStoredStatus|readStatus|getStatus|readStoredStatus", (ContextWrapper) host.app);
    }

    /** A playlist with every field any variant copies, each with its own value, and one track. */
    private static Playlist full() {
        Calendar modified = Calendar.getInstance();
        // A fixed time of 2,000,000 ms lets the copied calendar be compared by value.
        modified.setTimeInMillis(2_000_000L);
        // Every field gets its own value, so a value copied into the wrong field fails
        // assertCopied; old.mp3 is the track that keeping variants retain.
        return new PlaylistExpander("p7", "Evening").withLocation("studio").withInfo("info").withSettings("loud")
                .withTimestamp(123L).withDescription("talk").withCategory("news").withLink("http://example.org")
                .withVersion("2").setImageUrl("http://example.org/a.png").setLanguage("en").setGenre("jazz")
                .with(3).with(45_000L).with("all").with(new Date(1_000_000L)).with(modified)
                .with(Collections.singletonMap("shuffle", "on"))
                .withTracks(new String[]{"old.mp3"}, new String[]{"Old"}, new String[]{"-"}, new String[]{"audio/mpeg"})
                .build();
    }

    private void assertCopied(Playlist original, Playlist copy) throws Exception {
        assertEquals(original.getId(), copy.getId());
        assertEquals(original.getName(), copy.getName());
        // Compares only the getters of this variant's group, and the assertion message names the
        // getter that differed.
        for (String getter : copiedFields)
            assertEquals(getter, Playlist.class.getMethod(getter).invoke(original), Playlist.class.getMethod(getter).invoke(copy));
    }

    @Test
    public void saveThenLoad() throws Exception {
        hold(new Playlist("p1", "Morning"));
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "FILENAME", "my list.dat")));
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        // With nothing held, the name Morning can only come from the file.
        hold(null);

        assertEquals("PLAYLIST_LOADED", run(load("my list.dat", 60_000L)));
        assertEquals("Morning", held().getName());
        // Saved well within the 60,000 ms maximum age, so the load counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, storedStatus());
    }

    @Test
    public void loadRefusesStaleMissingUnnamedAndForeignFiles() throws Exception {
        hold(new Playlist("p1", "Morning"));
        run(intent("SAVE", "FILENAME", "old.dat"));
        hold(null);
        // Waits 30 ms so that the file is older than the 10 ms maximum age used next.
        Thread.sleep(30);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("old.dat", 10L)));
        // A stale file leaves nothing held.
        assertNull(held());
        // A maximum age of 0 is expected to load the file however old it is.
        assertEquals("PLAYLIST_LOADED", run(load("old.dat", 0L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("never.dat", 60_000L)));
        // An empty name ends in ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(load("", 60_000L)));
        // A file of the store's form that holds no playlist fails without an exception.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(host.app.getFilesDir(), "notes.dat")))) {
            // Same layout as PlaylistFileStore writes: a long save time, then one object, here a
            // String.
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load("notes.dat", 60_000L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void saveNeedsPlaylistAndName() throws Exception {
        // No playlist is held yet, so SAVE fails.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "FILENAME", "none.dat")));
        hold(new Playlist("p1", "Morning"));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "FILENAME", "")));
        // The folder does not exist, so the file cannot be created.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "FILENAME", "no such folder/list.dat")));
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus());
    }

    @Test
    public void expandAddsTracksKeepsFieldsAndSaves() throws Exception {
        Playlist original = full();
        hold(original);
        // SAVE_AFTER_EXPANDING chains a save, so the expand broadcast comes first and the save's
        // second.
        host.start(expand().putExtra(EXTRA + "FILENAME", "expanded.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        List<Intent> sent = host.newBroadcasts();
        assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals("p7", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(sent.get(1).getAction().endsWith("PLAYLIST_SAVED"));

        Playlist expanded = held();
        assertCopied(original, expanded);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The kept track, if any, plus one track per title, e.g. 1 + titles.length for variants
        // that keep it.
        assertEquals(keptTracks + titles.length, expanded.getTracks().size());
        // Index keptTracks + 1 is the second expanded track, whose title must be the second entry
        // of the titles array.
        assertEquals(titles[1], expanded.getTracks().get(keptTracks + 1).title);

        hold(null);
        // Reloading from the file checks that the copied fields and all tracks also survive
        // serialization.
        assertEquals("PLAYLIST_LOADED", run(load("expanded.dat", 60_000L)));
        assertCopied(original, held());
        assertEquals(keptTracks + titles.length, held().getTracks().size());
    }

    @Test
    public void expandNeedsAPlaylistAndItsArrays() throws Exception {
        hold(null);
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
        hold(new Playlist("p1", "Morning"));
        // Only the files array is given, so the missing titles, descriptions and track types must
        // end in an error.
        assertEquals("ERROR ERROR_EXPANDING", run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)));
    }

    @Test
    public void cancelCutsShortALoadAndAnExpand() throws Exception {
        hold(new Playlist("p1", "Morning"));
        run(intent("SAVE", "FILENAME", "saved.dat"));
        byte[] saved = Files.readAllBytes(new File(host.app.getFilesDir(), "saved.dat").toPath());
        // A pipe holds the LOAD in its read until the test writes the file into it.
        File pipe = new File(host.app.getFilesDir(), "pipe.dat");
        // mkfifo makes a named pipe, so the LOAD blocks on it until data is written.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.deliver(load("pipe.dat", 60_000L));
        // Polls until LOADING is stored, meaning the load has begun on the manager's worker.
        while (storedStatus() != PlaylistStatus.LOADING)
            Thread.sleep(5);
        // CANCEL reaches onStartCommand on this thread while the worker is still blocked on the
        // pipe.
        host.deliver(intent("CANCEL"));
        // Writing the saved bytes unblocks the read, after which the load must find itself
        // cancelled.
        Files.write(pipe.toPath(), saved);
        host.settle();
        List<Intent> sent = host.newBroadcasts();
        assertEquals("CANCELLED_LOADING", sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // An EXPAND that the worker had taken when CANCEL came in.
        IntentService service = Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
        // CANCEL goes through onStartCommand first, then EXPAND is handled directly, as if the
        // worker had already taken it.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand());
        sent = host.newBroadcasts();
        // Exactly one broadcast: the cancelled expand sends neither PLAYLIST_EXPANDED nor a save.
        assertEquals(1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
        // The expander that CANCEL reaches while it builds adds no more tracks.
        PlaylistExpander expander = new PlaylistExpander("p1", "Morning").withTracks(new String[]{"a"}, new String[]{"A"}, new String[]{"-"}, new String[]{"audio/mpeg"});
        // A cancel before build makes build return null, so a cancelled expander yields no
        // playlist.
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void staticStatusCallsReportTheStoredStatus() throws Exception {
        // UNKNOWN while no status has been stored yet.
        assertEquals(PlaylistStatus.UNKNOWN, storedStatus());
        // The preference file is named after the manager's action prefix without .action, and the
        // status is stored under STATUS by its enum name.
        String prefs = "com.garvivo.radio.Radio" + number + ".PlaylistManager";
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit writes synchronously, so the static calls that follow read the new value.
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, storedStatus());
            // EXPANDING counts as loading and as saving too, LOADING and SAVING count only for
            // their own call, and SAVED counts for neither.
            assertEquals(status == PlaylistStatus.EXPANDING, call("isExpanding", (ContextWrapper) host.app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, call("isLoading.*", (ContextWrapper) host.app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, call("isSaving.*", (ContextWrapper) host.app));
        }
    }
}
