/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by the intent action and reporting each outcome as a broadcast. Every step records its
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static getStatus helpers without binding. The loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE later read, so a LOAD or a setCurrentPlaylist call has to
 * come first. CANCEL is caught in onStartCommand on the main thread, which sets volatile flags
 * that the worker checks after its file or expansion step returns.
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

public class Radio115591_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives single intents and service instances within the process; it is null
	 * until a LOAD succeeds or setCurrentPlaylist is called, and until then EXPAND ends in
	 * ERROR_EXPANDING and SAVE in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread writes cancellation into the store and expander
	 * (onStartCommand, onDestroy) while the worker thread is using them.
	 */
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared anywhere in this class, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the NOT_LOADED broadcast
	 * send this field, so it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Opens the file, then reads it only when it is young enough, setting FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING on the way; the result is null in every case but FRESH. A cancelled open
	 * that has not failed leaves the status at LOADING and returns null, for the caller's
	 * cancellation check to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null) {
			try {
				// Load an existing file.
				long now = System.currentTimeMillis();
				fileStore.open(this,
					filename);
				if (!fileStore.isCancelled() &&
					!fileStore.isFailed()) {
					// The clock is read before open, so the time spent opening does not count
					// toward the file's age.
					long ageMillis = now - fileStore.timestamp;
					// A non-positive maximum turns the age check off. With the default of one day
					// (86,400,000 ms), a file 90,000,000 ms old is STALE and yields null; a
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 ||
						(ageMillis >= 0 &&
							ageMillis <= maxAgeMillis)) {
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Returns null and sets status = NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

/**
 * Returns the status of this Playlist Manager. The status before any load, expand or save operation, is UNKNOWN.
 * 
 * @return The playlist status.
 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Reads what setStatus persisted, through any context, so code outside the service sees
		// the same state; valueOf throws IllegalArgumentException if the stored string is not a
		// constant name.
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.garvivo.radio.Radio115591.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				statusResult = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return statusResult;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a fresh file store and broadcasts PLAYLIST_SAVED with the filename; every
	 * other path, an IOException included, ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// Reports ERROR_SAVING if the playlist or filename is null or empty.
		if (playlist != null) {
			if (filename != null &&
				!"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing fileStore means a later CANCEL or onDestroy acts on this save store,
				// not on the one left by an earlier load.
				fileStore = new PlaylistFileStore(playlist);
				if (fileStore != null) {
					try {
						// Create or replace a saved file.
						fileStore.save(this,
							filename);
						setStatus(PlaylistStatus.SAVED);
						Intent saved = new Intent();
						saved.setAction("com.garvivo.radio.Radio115591.PlaylistManager.broadcast.PLAYLIST_SAVED");
						saved.addCategory(Intent.CATEGORY_DEFAULT);
						saved.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(saved);
						// Returns with status = SAVED, broadcast sent.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,
			null);
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously on the worker
	 * thread, so the stored status is in place before the broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.garvivo.radio.Radio115591.PlaylistManager",
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR action with the current status name; the filename and playlist ID extras are
	 * added only when not null, so receivers must allow for their absence.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {

		// Broadcast ERROR.
		Intent error = new Intent();
		error.setAction("com.garvivo.radio.Radio115591.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			error.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			error.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * These checks read the persisted status, so they report the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name is passed to the superclass, which gives it to its worker thread.
	 */
	public Radio115591_PlaylistManager() {
		super("Radio115591_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The file store is left alone while SAVING so that a save in progress can finish; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {

		// Cancel file operation if it exists but not while saving (...don't kill the save operation).
		if (status != PlaylistStatus.SAVING &&
			fileStore != null &&
			(fileStore.isPending() ||
				fileStore.isRunning())) {
			fileStore.state = CancelState.CANCELLED;
		}
		// Cancel expander if it exists.
		if (expander != null &&
			(expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();

	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order; a null
	 * intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvivo.radio.Radio115591.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted before the filename is checked, so pollers see it even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; a value of 0 or less accepts a file of
				// any age.
				final long maxAgeMillis = intent.getLongExtra("com.garvivo.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
						null);
					return;
				}

				// Load an existing file.
				Playlist playlist = loadPlaylist(filename,
					maxAgeMillis);

				// Cancelled load operation.
				if (cancelled ||
					(fileStore != null &&
						fileStore.isCancelled()) ||
					(expander != null &&
						expander.isCancelled())) {
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// overrides a FRESH or STALE status; the expander test also covers an expander
					// left from an earlier EXPAND on this instance.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,
						null);
					return;
				}

				// Broadcast the playlist on success.
				// Broadcast the status on error.
				if (playlist != null) {
					// The playlist is stored in currentPlaylist before the broadcast, so receivers
					// fetch it with getCurrentPlaylist; only the filename travels in the intent.
					Intent loaded = new Intent();
					loaded.setAction("com.garvivo.radio.Radio115591.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Currently only one Playlist.
					currentPlaylist = playlist;
					loaded.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(loaded);
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction("com.garvivo.radio.Radio115591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// This tells why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
					notLoaded.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS",
						status.name());
					notLoaded.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(notLoaded);
				}
			} else if ("com.garvivo.radio.Radio115591.PlaylistManager.action.EXPAND".equals(action)) {

				// Expansion starts from currentPlaylist, so without a prior LOAD or
				// setCurrentPlaylist it ends here in ERROR_EXPANDING with neither filename nor ID.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Get the data resource IDs.
					final int filesResID = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.FILES_RES_ID",
						0);
					// Each of the four resource IDs must be supplied. The default 0 names no
					// resource: getStringArray throws Resources.NotFoundException for it, and the
					// expansion ends in ERROR_EXPANDING.
					final int titlesResID = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TITLES_RES_ID",
						0);
					final int descriptionsResID = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					final int trackTypesResID = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);

					final String filename = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing filename extra is null, which passes this empty-string test;
					// savePlaylist then rejects it, so the request ends in ERROR_SAVING after
					// EXPANDED.
					if (!"".equals(filename) &&
						intent.getBooleanExtra("com.garvivo.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfterExpanding = true;
					}

					// Expand the current playlist.
					Playlist expandedPlaylist = null;
					// A cancel already received on this instance stops the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
							playlist.getId());
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Create an expander with the current playlist's ID and title.
							expander = new PlaylistExpander(playlist.getId(),
								playlist.getName());
							if (expander != null) {

								// Get the string arrays from the app's resources.
								try {
									// All four arrays are fetched before the builder chain runs,
									// so one bad ID skips the whole build instead of producing a
									// partial playlist.
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descriptions = res.getStringArray(descriptionsResID);
									final String[] trackTypes = res.getStringArray(trackTypesResID);
									// Set up the expander and expand.
									expandedPlaylist =
										expander.withDescription(playlist.getDescription())
											.setImageUrl(playlist.getImageUrl())
											.setLanguage(playlist.getLanguage())
											.setGenre(playlist.getGenre())
											.withTracks(files,
												titles,
												descriptions,
												trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}

							}
						}
					}

					// Check if expansion was cancelled.
					if (expander != null &&
						expander.isCancelled()) {
						// Cancellation is tested first, so a cancel during expansion wins even
						// when build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
							playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored and broadcast and currentPlaylist replaced before any
						// save; when saving was requested the status then moves on through SAVING
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the expanded playlist.
						Intent expanded = new Intent();
						expanded.setAction("com.garvivo.radio.Radio115591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Currently only one Playlist.
						currentPlaylist = expandedPlaylist;
						expanded.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.getId());
						sendBroadcast(expanded);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,
								filename);
						}
					} else {
						// No expanded playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
							playlistId);
					}
				} else {
					// No playlist ID can be sent because there is no current playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
						null);
				}
			} else if ("com.garvivo.radio.Radio115591.PlaylistManager.action.SAVE".equals(action)) {

				// Uses whatever currentPlaylist holds when this intent reaches the worker, not
				// when it was sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME"));
			} else if ("com.garvivo.radio.Radio115591.PlaylistManager.action.CANCEL".equals(action)) {

				// Nothing to do here, cancellation is handled in onStartCommand().

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which makes it the only
	 * place a CANCEL can reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent,
		final int flags,
		final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garvivo.radio.Radio115591.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel expander or file operation here and now at once.
				cancelled = true;
				// The flag stops requests that have not yet reached their file or expander step;
				// the state write and cancel() reach work in progress.
				if (fileStore != null) {
					fileStore.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass like any other; if it reaches
		// onHandleIntent it is ignored there.
		return super.onStartCommand(intent,
			flags,
			startId);
	}

}
