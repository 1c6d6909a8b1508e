/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. A successful load or expansion is kept in a static
 * field, and later EXPAND and SAVE requests read it, so EXPAND needs a prior LOAD or a call to
 * setLoadedPlaylist. Each step writes its status to private SharedPreferences, where the static
 * query methods read it back. Each LOAD, EXPAND or SAVE request ends in a loaded, not-loaded,
 * expanded, saved or error broadcast. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by flagging the current store and expander and stopping the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Radio115575_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this class and by package callers through the static accessors;
	 * within this class it is replaced only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Replaced by each load and save, so a CANCEL or onDestroy reaches only the most recent store;
	 * volatile because those run on the main thread while the worker writes it.
	 */
	private volatile PlaylistFileStore storage;
	/**
	 * Replaced by each expansion and read by the cancel paths on the main thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never reset, so for the rest of this instance's life
	 * every LOAD with a file name ends as CANCELLED_LOADING and every EXPAND with a source
	 * playlist ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Radio115575_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Radio115575_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Accepts the file only if its timestamp lies within in_maxAge of a clock reading taken before
	 * the open, then reads the playlist from it. A stale, missing or failed file returns null with
	 * its reason in the status; a cancelled open sets no status, and onHandleIntent detects it
	 * through the store. Example: with in_maxAge 86,400,000 (one day) and a file written
	 * 90,000,000 ms earlier, age exceeds the limit, the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String in_fileName, long in_maxAge) {
		Playlist result = null;
		storage = new PlaylistFileStore();
		if (null != storage) {
			boolean isLoaded = false;
			try {
				long now = System.currentTimeMillis();
				storage.open(this, in_fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (in_maxAge > 0) {
						// A negative age means the stored timestamp is later than now, and it is
						// treated as stale too.
						if (age < 0 || age > in_maxAge) {
							setStatus(PlaylistStatus.STALE);
						} else {
							isLoaded = true;
						}
					} else {
						isLoaded = true;
					}
					if (isLoaded) {
						result = storage.readPlaylist(this);
						// FRESH is written only after readPlaylist returns, so an IOException from
						// reading leaves ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException one, because FileNotFoundException
				// is an IOException and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * These queries read the persisted status, not the instance field, so any component with a
	 * context can ask without reaching the service; they return false when no status was ever
	 * written.
	 */
	static boolean isExpanding(ContextWrapper in_contextWrapper) {
		return readStatus(in_contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper in_contextWrapper) {
		PlaylistStatus currentStatus = readStatus(in_contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper in_contextWrapper) {
		PlaylistStatus currentStatus = readStatus(in_contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets a caller supply the source for a later EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist in_playlist) {
		loadedPlaylist = in_playlist;
	}

	/**
	 * Saves only when both a playlist and a non-empty file name are given. Otherwise, or when the
	 * store throws IOException, it ends with ERROR_SAVING and an error broadcast that carries the
	 * file name if there is one.
	 */
	private void savePlaylist(Playlist in_playlist, String in_fileName) {
		boolean isSaved = false;
		if (null != in_playlist && null != in_fileName && !"".equals(in_fileName)) {
			// Written here as well so that the save after an expansion also shows SAVING;
			// onDestroy reads this value to leave the store alone during a save.
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFileStore(in_playlist);
			if (null != storage) {
				try {
					storage.save(this, in_fileName);
					isSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isSaved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.garvivo.radio.Radio115575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
					in_fileName);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(in_fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus in_status) {
		status = in_status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.garvivo.radio.Radio115575.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper in_contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = in_contextWrapper
				.getSharedPreferences("com.garvivo.radio.Radio115575.PlaylistManager",
						MODE_PRIVATE);
		String statusString;
		if (null != sharedPrefs
				&& sharedPrefs.contains("STATUS")) {
			statusString = sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf maps the name written by setStatus back to its constant and throws on any
			// other string.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The store is flagged cancelled only while the status is not SAVING, so a save in progress is
	 * not interrupted; a pending or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != status && null != storage) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = CancelState.CANCELLED;
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent in_intent) {
		Playlist playlist = null;
		Intent broadcastIntent;
		if (null != in_intent) {
			final String action = in_intent.getAction();
			if ("com.garvivo.radio.Radio115575.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = in_intent
						.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = in_intent
						.getLongExtra(
								"com.garvivo.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and reports ERROR_LOADING; a null name
				// is then left out of the error broadcast.
				if (null != fileName && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after loading, so a playlist that was read
					// successfully is still discarded if a CANCEL arrived meanwhile.
					if (cancelled || storage != null && storage.isCancelled()
							|| expander != null && expander.isCancelled()) {
						windDown(fileName, PlaylistStatus.CANCELLED_LOADING);
					} else if (null != playlist) {
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.garvivo.radio.Radio115575.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending so receivers calling
						// getLoadedPlaylist see the new playlist; the status stays FRESH here.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
								fileName);
						sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.garvivo.radio.Radio115575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
								fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					windDown(fileName, PlaylistStatus.ERROR_LOADING);
				}
			} else if ("com.garvivo.radio.Radio115575.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The reference is read once so every builder call below uses the same source even
				// if the static field is replaced meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				if (null != sourcePlaylist) {
					String playlistId = sourcePlaylist.getId();
					// Each resource ID must name a string array; there is no fallback for the
					// default 0, which ends the expansion in ERROR_EXPANDING.
					int filesResId = in_intent.getIntExtra(
							"com.garvivo.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int linkTitlesResId = in_intent.getIntExtra(
							"com.garvivo.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int linkDescriptionsResId = in_intent.getIntExtra(
							"com.garvivo.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = in_intent.getIntExtra(
							"com.garvivo.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = in_intent
							.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
					boolean mustSaveAfterwards = false;
					// A null file name also passes this test, and the later savePlaylist call then
					// ends in ERROR_SAVING.
					if (!"".equals(fileName)
							&& in_intent
									.getBooleanExtra(
											"com.garvivo.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)) {
						mustSaveAfterwards = true;
					}
					// A CANCEL seen before building ends the request here without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else {
						Resources resources = getResources();
						if (null != resources) {
							expander = new PlaylistExpander(sourcePlaylist.getId(),
									sourcePlaylist.getName());
							if (null != expander) {
								try {
									String[] playlistFiles = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(linkTitlesResId);
									String[] descriptions = resources
											.getStringArray(linkDescriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									playlist = expander
											.withDescription(sourcePlaylist.getDescription())
											.withCategory(sourcePlaylist.getCategory())
											.withLink(sourcePlaylist.getLink())
											.withVersion(sourcePlaylist.getVersion())
											.withTracks(playlistFiles, titles, descriptions,
													trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// A cancelled expander takes precedence over a built playlist, which is then
					// discarded.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.garvivo.radio.Radio115575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The optional save runs only after EXPANDED is sent, and then sends its
						// own saved or error broadcast.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
								playlist.getId());
						sendBroadcast(broadcastIntent);
						if (mustSaveAfterwards) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					windDown(null, PlaylistStatus.ERROR_EXPANDING);
				}
			} else if ("com.garvivo.radio.Radio115575.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again and then SAVED or ERROR_SAVING; with no loaded
				// playlist it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						loadedPlaylist,
						in_intent
								.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME"));
			} else if ("com.garvivo.radio.Radio115575.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status must be written first because broadcastError copies the current status into its
	 * STATUS extra.
	 */
	private void windDown(String in_fileName, PlaylistStatus in_resultStatus) {
		setStatus(in_resultStatus);
		broadcastError(in_fileName, null);
	}

	/**
	 * File name and playlist id are added only when non-null, so receivers must handle either
	 * extra being absent.
	 */
	private void broadcastError(String in_fileName, String in_playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvivo.radio.Radio115575.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS", status.name());
		if (null != in_fileName) {
			broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
					in_fileName);
		}
		if (null != in_playlistId) {
			broadcastIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
					in_playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a CANCEL flag work that the
	 * worker thread is running now. The intent is still passed to the superclass, so it is queued
	 * and later reaches the empty CANCEL branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent in_intent, int in_flags, int in_startId) {
		if (null != in_intent) {
			String action = in_intent.getAction();
			if ("com.garvivo.radio.Radio115575.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != storage) {
					storage.state = CancelState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping right after flagging leads to onDestroy, which checks the same store
				// and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(in_intent, in_flags, in_startId);
	}

}
