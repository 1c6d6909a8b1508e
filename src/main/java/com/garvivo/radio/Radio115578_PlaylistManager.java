/*
 * Runs playlist work on a background queue. LOAD reads a saved playlist from a file and applies an
 * age limit. EXPAND builds a larger playlist from the in-memory one plus four string-array
 * resources. SAVE writes the in-memory playlist to a file. Each step records a PlaylistStatus in a
 * field and in a preferences file named with the Radio115578 prefix, so the static isLoading,
 * isSaving and isExpanding can answer without a service instance. Actions and broadcasts carry the
 * same prefix, while the extra keys do not; a loaded or expanded playlist replaces the static
 * current playlist before its broadcast, and CANCEL is acted on at once in onStartCommand.
 */
package com.garvivo.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class deals with saving an existing Playlist, loading a saved Playlist or the Expansion of a Playlist using a PlaylistExpander
 */
public class Radio115578_PlaylistManager extends IntentService {

	// --- private member variables ---
	
	private volatile boolean cancelled;
	/**
	 * Holds the last expander built by EXPAND and is not cleared afterwards; onStartCommand and
	 * onDestroy read it from the main thread while the worker thread writes it, hence volatile.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Holds the store of the most recent load or save, which CANCEL and onDestroy may mark
	 * cancelled from outside the worker thread.
	 */
	private volatile PlaylistFileStore playlistFile;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast read this
	 * field, so the status must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by the static accessors; replaced on a successful LOAD or
	 * EXPAND or through setCurrentPlaylist, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;

	// ---------------------------------

	public Radio115578_PlaylistManager() {

		// The name given to IntentService names its worker thread.
		super("Radio115578_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// filename = the name of the file in the file system that contains the playlist
	// max_age_milliseconds = maximum age for playlist, in milliseconds: if it is older - playlist is considered stale
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		
		Playlist playlist = null;
		playlistFile = new PlaylistFileStore();
		
		if (playlistFile != null) {

			try {
				
				// The clock is read before opening, so time spent opening does not add to the
				// computed age.
				long now_millis = System.currentTimeMillis();

				// A FileNotFoundException thrown here becomes NOT_FOUND and any other IOException
				// becomes ERROR_LOADING; in both cases null is returned.
				playlistFile.open(this, filename);

				// If open reports a cancel without throwing, status stays LOADING and null is
				// returned; an error without throwing is ERROR_LOADING. The age check below is
				// skipped when the maximum age is 0 or less. A negative age, from a save time later
				// than now, counts as stale. With the default of 86,400,000 ms, a file saved
				// 90,000,000 ms ago is STALE.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				
					// Determine the age of the playlist
					long age_millis = now_millis - playlistFile.timestamp;

					// If the playlist is too old, bail out
					if (max_age_milliseconds > 0 && (age_millis < 0 || age_millis > max_age_milliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						// Status becomes FRESH only after readPlaylist returns; if it throws, the
						// catch blocks set the status instead.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}

		return playlist;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static PlaylistStatus readStatus(ContextWrapper cw) {

		// Reads the same preferences file and key that setStatus writes; with no stored value the
		// result is UNKNOWN.
		PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.garvivo.radio.Radio115578.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {

			String status_name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			return_status = PlaylistStatus.valueOf(status_name);
		}

		return return_status;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, a null or empty filename, or an IOException from save all end at
		// ERROR_SAVING with an error broadcast; only a completed save reaches SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFileStore(playlist);
			if (playlistFile == null)
				return;
			
			try {
			
				playlistFile.save(this, filename);

				// SAVED is stored before the broadcast, so receivers calling readStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction("com.garvivo.radio.Radio115578.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(i);

				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, and broadcastError then leaves the FILENAME extra out.
		broadcastError(filename, null);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus status) {

		// The field serves this instance; the preference copy is what readStatus and the static
		// checks see from elsewhere.
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.garvivo.radio.Radio115578.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null) {
		
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the caller sends
				// any broadcast.
				editor.commit();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void broadcastError(String filename, String playlist_id) {

		Intent i = new Intent();
		i.setAction("com.garvivo.radio.Radio115578.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// The status comes from the field, so each caller runs setStatus with the failure status
		// just before calling this.
		i.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			i.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME", filename);

		if (playlist_id != null)
			i.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

		sendBroadcast(i);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static boolean isLoading(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts here and also in isSaving, so during an expansion both checks return
		// true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static boolean isSaving(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy() {

		// A save in progress is not marked cancelled; any other pending or running file operation
		// is.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = CancelState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
		// EXPAND and SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();

			// === LOAD ===

			if ("com.garvivo.radio.Radio115578.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored before the filename check, so a null or empty filename moves
				// it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
			
				String filename = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
				// Passing 0 or less turns the age check off.
				long max_age_millisecs = intent.getLongExtra("com.garvivo.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default to maximum playlist age of 1 day

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Cancellation is checked after the load and wins over its result: a loaded
					// playlist is dropped and CANCELLED_LOADING is reported. The expander test
					// uses whatever expander an earlier EXPAND left in the field.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
	
							// Broadcast the event that the playlist has been loaded
							Intent i = new Intent();
							i.setAction("com.garvivo.radio.Radio115578.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers calling getCurrentPlaylist get
							// the new playlist; status remains FRESH from loadPlaylist.
							currentPlaylist = playlist;
							i.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);

						} else {

							// Broadcast the event that an attempt to load the playlist has failed
							Intent i = new Intent();
							i.setAction("com.garvivo.radio.Radio115578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
						
					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {

					// A null filename sends no FILENAME extra; an empty one is still sent.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}

				// === EXPAND ===

			} else if ("com.garvivo.radio.Radio115578.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The playlist to be expanded is currently held in memory
				Playlist curr_playlist = currentPlaylist;

				// With no playlist in memory, status becomes ERROR_EXPANDING and the error
				// broadcast carries neither filename nor id.
				if (curr_playlist != null) {

					String curr_playlist_id = curr_playlist.getId();

					// Each of these four ids must name a string-array resource; the default 0
					// names none, and the expansion then ends in ERROR_EXPANDING.
					int files_res_id = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces false; a null filename still reads the extra,
					// and if that is true the later savePlaylist call ends in ERROR_SAVING.
					boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra("com.garvivo.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded_playlist = null;

					// The flag is checked once before the build; a CANCEL arriving during the
					// build is seen only through expander.isCancelled() below.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curr_playlist.getId());
						return;

					} else {

						Resources res = getResources();

						if (res != null) {

							// A new expander replaces the field on every EXPAND, so cancel calls
							// from onStartCommand and onDestroy reach this build.
							expander = new PlaylistExpander(curr_playlist.getId(), curr_playlist.getName());

							if (expander != null) {

								try {
									// The first lookup that fails skips the remaining lookups and
									// build, leaving expanded_playlist null.
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] track_types = res.getStringArray(track_types_res_id);

									// The in-memory tracks, then current index, position and
									// repeat mode, then the four resource arrays are passed in
									// that order before build produces the new playlist.
									expanded_playlist = expander.withTracks(curr_playlist.getTracks())
											.with(curr_playlist.getCurrentIndex()).with(curr_playlist.getPosition()).with(curr_playlist.getRepeatMode())
											.withTracks(files, titles, descriptions, track_types).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Cancellation is tested before the result, so a playlist built by a cancelled
					// expander is discarded.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curr_playlist_id);

					} else if (expanded_playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast the event that the playlist has been expanded
						Intent i = new Intent();
						i.setAction("com.garvivo.radio.Radio115578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the in-memory one before the broadcast,
						// and a later SAVE or EXPAND works on it.
						currentPlaylist = expanded_playlist;
						i.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.getId());
						sendBroadcast(i);

						// Saving here moves status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, each outcome with its own broadcast.
						if (save_after_expanding)
							savePlaylist(expanded_playlist, filename);

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, curr_playlist_id);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// === SAVE ===

			} else if ("com.garvivo.radio.Radio115578.PlaylistManager.action.SAVE".equals(action)) {

				// SAVING is stored even when savePlaylist then rejects a null playlist or filename
				// and sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME"));

				// === CANCEL ===

			} else if ("com.garvivo.radio.Radio115578.PlaylistManager.action.CANCEL".equals(action)) {

				// Don't do anything; cancellation is dealt with in onStartCommand()
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Some actions such as CANCEL need to be dealt with immediately, not queued up like most work of this class
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// Runs on the main thread as each start request arrives, before the intent is queued,
			// so a CANCEL takes effect while an earlier intent is still being handled.
			if ("com.garvivo.radio.Radio115578.PlaylistManager.action.CANCEL".equals(action)) {

				// Nothing in this class resets the flag, so any later LOAD or EXPAND handled by
				// this instance ends as cancelled.
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = CancelState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// stopSelf requests that the service stop, which leads to onDestroy and its own
				// cancel marks.
				stopSelf();
			}
		}

		// super queues every intent, CANCEL included, for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
