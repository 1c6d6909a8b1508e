/*
 * Runs playlist load, expand and save jobs as an IntentService and reports each outcome through a
 * broadcast whose action names the result. onStartCommand handles cancel requests on the main
 * thread, while onHandleIntent works through queued intents one at a time on the worker thread.
 * The cancel flag, the current file store and the current expander are therefore volatile fields
 * shared by both threads. Every step records its state through setStatus, which also persists it
 * so the static is* helpers can read it without a service instance. The playlist in use lives in a
 * static field: a load fills it, an expand reads it and replaces it with the expanded copy, and a
 * save writes it out.
 */
package com.garvivo.radio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio115573_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent; CANCEL is acted on in onStartCommand, before the intent
     * reaches the queue.
     */
    static final String ACTION_CANCEL = "com.garvivo.radio.Radio115573.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.garvivo.radio.Radio115573.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.garvivo.radio.Radio115573.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.garvivo.radio.Radio115573.PlaylistManager.action.EXPAND";

    /**
     * Shared preferences file and key under which setStatus persists the status name.
     */
    static final String PREFS_NAME = "com.garvivo.radio.Radio115573.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * Broadcasts are sent with Intent.CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
     * status name under KEY_EXTRA_STATUS.
     */
    static final String BROADCAST_ERROR  = "com.garvivo.radio.Radio115573.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.garvivo.radio.Radio115573.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvivo.radio.Radio115573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.garvivo.radio.Radio115573.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvivo.radio.Radio115573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Unlike the action and broadcast strings, the extra keys carry no class number, so they are
     * the same strings as in Radio115574_PlaylistManager.
     */
    static final String KEY_EXTRA_STATUS = "com.garvivo.radio.PlaylistManager.extra.STATUS";
    static final String KEY_EXTRA_PLAYLIST_ID = "com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String KEY_EXTRA_FILENAME = "com.garvivo.radio.PlaylistManager.extra.FILENAME";
    static final String KEY_EXTRA_MAX_AGE_MS = "com.garvivo.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String KEY_EXTRA_FILES_RES_ID = "com.garvivo.radio.PlaylistManager.extra.FILES_RES_ID";
    static final String KEY_EXTRA_TITLES_RES_ID = "com.garvivo.radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.garvivo.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "com.garvivo.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.garvivo.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives one service instance and any code in the process can reach
     * it through the accessors; this class writes it after a successful load or expand, or through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and each side reads what the other writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored value persists across process
     * restarts, so it reports the last status set rather than proof that work is still running.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; setStatus stores name() values.
            if (prefs.contains(PREFS_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets callers check for an active save or expansion from any context; EXPANDED, SAVED and the
     * error states all give false.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory field first, which broadcastError and the NOT_LOADED broadcast read,
     * then the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a getStoredStatus call made after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the current status field, so callers set the failure status before calling this; a
     * null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(KEY_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. When
     * cancelled, the status is left unchanged, which is LOADING when called from onHandleIntent;
     * a failed read ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Taken before opening, so the time spent in open does not count toward the
                // measured age.
                long started = System.currentTimeMillis();
                fileStore.open(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {  // neither cancelled nor failed
                    long age = started - fileStore.timestamp;  // age of the stored playlist
                    // A maxAgeMs of zero or less turns the age check off. With the default of one
                    // day (86,400,000 ms), a timestamp 90,000,000 ms before the start gives STALE;
                    // a timestamp later than the start makes age negative and also gives STALE.
                    if (maxAgeMs <= 0L || (age >= 0L && age <= maxAgeMs)) {
                        // If readPlaylist throws, FRESH is never set and the catches below set the
                        // status instead.
                        result = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // IOException one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * and an error broadcast; success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this file store uncancelled.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(KEY_EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public Radio115573_PlaylistManager() {
        super("Radio115573_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is marked cancelled only while it reports pending or running, and never while
        // the status is SAVING, so a save in progress is not cancelled here.
        if (status != PlaylistStatus.SAVING) {  // saves are not cancelled
            if (fileStore != null)
                if (fileStore.isPending() || fileStore.isRunning())  // still working, so cancel
                    fileStore.state = CancelState.CANCELLED;
        }
        // The expander is cancelled on the same pending-or-running test, whatever the status.
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                // A missing max-age extra means one day; callers pass zero or less to accept a
                // file of any age.
                final long maxAge = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // After loadPlaylist, fileStore refers to the store used for this load, so the
                    // check below sees its cancel state.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled when a CANCEL intent set the flag, when the store
                    // was marked cancelled, or when an expander left by an earlier expand on this
                    // instance was cancelled; any of these gives CANCELLED_LOADING instead of a
                    // result.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the static field holds: the result of an earlier
                // load or expand, or a playlist set through setLoadedPlaylist.
                Playlist compressed = loadedPlaylist;
                // Captured before any work so error broadcasts below can report the source
                // playlist's id.
                String originalId = null;
                if (compressed != null)
                    originalId = compressed.getId();
                Playlist expandedPlaylist = null;
                if (compressed != null) {
                    // All four resource ids must name string arrays. The default 0 is not a valid
                    // resource id: getStringArray throws Resources.NotFoundException for it, and
                    // the expansion ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; with the
                    // save flag set, savePlaylist then rejects the null name and ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the expansion before resources
                    // are read; the return skips the outcome checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressed.getId());
                        return;
                    } else {
                        if (compressed != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the source id and name; location,
                                // info, settings and timestamp are copied from the source, and the
                                // tracks come from the four resource arrays.
                                expander = new PlaylistExpander(compressed.getId(), compressed.getName());
                                if (expander != null) {
                                    try {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] types = resources.getStringArray(trackTypeResId);
                                        expandedPlaylist = expander
                                                .withLocation(compressed.getLocation())
                                                .withInfo(compressed.getInfo())
                                                .withSettings(compressed.getSettings())
                                                .withTimestamp(compressed.getTimestamp())
                                                .withTracks(files, titles, descriptions, types)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a built playlist, so a late
                    // cancel still reports CANCELLED_EXPANDING and leaves loadedPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(broadcastIntent);
                        // With the save flag, the status moves on through SAVING to SAVED or
                        // ERROR_SAVING, so EXPANDED is not the last stored status.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else { // expand problem
                        // Reached when a resource array was not found, getResources returned null,
                        // or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else { // compressed == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // save
                // Set before savePlaylist, so an invalid request still passes through SAVING
                // before ERROR_SAVING; the static playlist is what gets saved, so a save with
                // nothing loaded fails.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {}

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never cleared on this instance, so each later load or expand handled before the
                // service stops reports as cancelled.
                cancelled = true;
                if (fileStore != null)
                    fileStore.state = CancelState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, which runs onDestroy. The CANCEL intent is still
                // handed to super; if it reaches onHandleIntent, it matches the empty CANCEL
                // branch and does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
