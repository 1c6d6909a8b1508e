/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It keeps the
 * one shared playlist in a static field and announces each outcome by broadcast. Every step
 * records a PlaylistStatus both in the instance and in private SharedPreferences, so the static
 * queries can report progress from any component without the service. Loading checks the file's
 * age before reading it. Expanding rebuilds the current playlist with arrays from resources and
 * can go on to save it. A CANCEL intent is acted on in onStartCommand and flags the running file
 * store and expander.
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

public class Radio115594_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save and read by the main-thread cancel paths, so it is volatile to
	 * let them see the worker's latest store.
	 */
	private volatile PlaylistFileStore playlistFile = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and serves later
	 * EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio115594_PlaylistManager() {
		super("Radio115594_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh; otherwise null, with STALE,
	 * NOT_FOUND or ERROR_LOADING left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillis) {
		Playlist p = null;
		
		playlistFile = new PlaylistFileStore();

		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, fname);

				// A cancelled read without an exception keeps the status the caller set; a failed
				// one is ERROR_LOADING.
				if ((!(playlistFile.isCancelled())) && (!(playlistFile.isFailed()))) {
					
					long age = now - playlistFile.timestamp;
					
					// A non-positive max age turns the check off, and a timestamp in the future
					// counts as stale. Example: a one-day limit of 86400000 and a file written
					// 90000000 ms ago give STALE, and nothing is read.
					if ((maxAgeMillis > 0) && ((age < 0)
							|| (age > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						p = playlistFile.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	/**
	 * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =  contextWrapper
				.getSharedPreferences("com.garvivo.radio.Radio115594.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((settings != null) && (settings.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist p, String fname) {
		if ((p != null) && (fname != null) && (!("".equals(fname)))) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFileStore(p);
			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fname);
					updateStatus(PlaylistStatus.SAVED);
					
					// trigger event to indicate successful saving of playlist
					Intent playlistEventIntent = new Intent();
					playlistEventIntent.setAction("com.garvivo.radio.Radio115594.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistEventIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistEventIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
							fname);
					sendBroadcast(playlistEventIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// saving was not possible or failed
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows and before the static queries read it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.garvivo.radio.Radio115594.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fname, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.garvivo.radio.Radio115594.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS",
				status.name());

		if(fname != null) {
			errorIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
				fname);
		}

		if(playlistId != null) {
			errorIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}

		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return((readStoredStatus(context) == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context); 
		
		return((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		
		return((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel loading/expansion
		if(status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isPending()) || (playlistFile.isRunning())) {
					playlistFile.state = CancelState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, so load, expand and save never overlap
		// within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvivo.radio.Radio115594.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String fname = intent
						.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra("com.garvivo.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
									DateUtils.DAY_IN_MILLIS);

				if ((fname == null) || ("".equals(fname))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					Playlist p = loadPlaylist(fname, maxAgeMillis);

					// A cancel during the load turns any result, even a loaded playlist, into
					// CANCELLED_LOADING.
					if ((!cancelled)
							&& ((playlistFile == null) || (!(playlistFile.isCancelled())))
							&& ((expander == null) || (!(expander.isCancelled())))) {
						if (p != null) {
							// trigger event to indicate successful loading of playlist
							Intent playlistEventIntent = new Intent();
							playlistEventIntent.setAction("com.garvivo.radio.Radio115594.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistEventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(p);
							playlistEventIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
									fname);
							sendBroadcast(playlistEventIntent);
						} else {
							// trigger event such that application knows loading has failed
							Intent playlistEventIntent = new Intent();
							playlistEventIntent.setAction("com.garvivo.radio.Radio115594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistEventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							playlistEventIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.STATUS",
									status.name());
							playlistEventIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME",
									fname);
							sendBroadcast(playlistEventIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					}
				}
			} else if ("com.garvivo.radio.Radio115594.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Works on the shared static playlist, so a LOAD or an earlier EXPAND must have
				// set it; with none the result is ERROR_EXPANDING with no id.
				Playlist p = getCurrentPlaylist();
				
				if (p != null) {
					// Kept because p is replaced by the build result, or by null on failure, while
					// error broadcasts still need the id.
					final String playlistId = p.getId();
					// Array resource ids; 0 when the extra is absent, which ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra("com.garvivo.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String fname = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding = (!(("".equals(fname))))
							&& (intent.getBooleanExtra("com.garvivo.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					} else {
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(p.getId(), p.getName());
								
								if (expander != null) {
									try {
										String[] filesArray = res.getStringArray(filesResId);
										String[] titlesArray = res.getStringArray(titlesResId);
										String[] descsArray = res.getStringArray(descriptionsResId);
										String[] typesArray = res.getStringArray(trackTypesResId);
		
										// The new playlist keeps the id and name, starts from the
										// current tracks, dates and options, and is then given the
										// four resource arrays before build.
										p = expander.withTracks(p.getTracks()).with(p.getCreated()).with(p.getModified()).with(p.getOptions()).
												withTracks(filesArray, titlesArray, descsArray, typesArray).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
										p = null;
									}
								} else {
									p = null;
								}
							} else {
								p = null;
							}
						}						
					}

					// A cancel seen by the expander wins over the build result, so neither
					// EXPANDED nor a save follows it.
					if ((expander != null) && (expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else {
						if (p != null) {
							updateStatus(PlaylistStatus.EXPANDED);

							// trigger event to indicate successful expansion of playlist
							Intent playlistEventIntent = new Intent();
							playlistEventIntent.setAction("com.garvivo.radio.Radio115594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistEventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							playlistEventIntent.putExtra("com.garvivo.radio.PlaylistManager.extra.PLAYLIST_ID",
									p.getId());
							sendBroadcast(playlistEventIntent);
	
							// Runs after PLAYLIST_EXPANDED is sent, so a failed save shows up as a
							// later ERROR broadcast while the expansion stands.
							if (saveAfterExpanding) {
								savePlaylist(p, fname);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garvivo.radio.Radio115594.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				final String fname = intent.getStringExtra("com.garvivo.radio.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fname);
			} else if ("com.garvivo.radio.Radio115594.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// work already running instead of waiting behind it.
		if ((intent != null)
				&& ("com.garvivo.radio.Radio115594.PlaylistManager.action.CANCEL".equals(intent
						.getAction()))) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = CancelState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Leads to onDestroy, which cancels any store or expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
