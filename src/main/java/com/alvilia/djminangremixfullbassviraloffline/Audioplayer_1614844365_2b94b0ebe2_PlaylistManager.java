/*
 * Runs playlist work on a background worker as an IntentService. A LOAD intent reads a stored
 * playlist file. An EXPAND intent rebuilds the current playlist with tracks taken from
 * string-array resources. A SAVE intent writes the current playlist to a file. Every status change
 * goes through setStatus, which keeps it in a field and in shared preferences, so the static
 * status helpers can answer from any context without reaching the service. The loaded or expanded
 * playlist is held in a static field, and each outcome is sent as a local broadcast whose action
 * starts with getActionPrefix.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614844365_2b94b0ebe2_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status;
	/**
	 * Shared with callers of the static accessors; LOAD and EXPAND replace it only when they
	 * produce a playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy reach the one in use through
	 * this field to mark it cancelled.
	 */
	private volatile Playlist.FileHandler loader;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. It is only ever set to true, so after a CANCEL every later LOAD or EXPAND
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Expander expander;

	public Audioplayer_1614844365_2b94b0ebe2_PlaylistManager() {
		super( "Audioplayer_1614844365_2b94b0ebe2_PlaylistManager" );
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no limit, so a stored file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent( Context ctx, String filename ) {
		Intent intent = new Intent( getActionPrefix() + "action.LOAD"
		, null, ctx, Audioplayer_1614844365_2b94b0ebe2_PlaylistManager.class );
		intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null when the file is stale, missing or
	 * unreadable, each with its own status. A read that reports cancel or failure without throwing
	 * also returns null but leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {

		// Load playlist from file
		loader = new Playlist.FileHandler();
		Playlist playlist = null;
		if ( loader != null ) {

			PlaylistStatus err;
			try {
				// Taken before the read, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.read( this, filename );
				if ( ! loader.isCancelled() && ! loader.isFailed() ) {
					// A stored playlist older than maxAgeMillis (when positive) is not used
					long age = (now - loader.timestamp);
					// With a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago, age
					// exceeds the limit and the result is STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				return playlist;
			}
			catch ( FileNotFoundException e ) {
				err = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException e ) {
				e.printStackTrace();
				err = PlaylistStatus.ERROR_LOADING;
			}
			setStatus( err );
		}
		return playlist;
	}

	/**
	 * Reads the last status committed by putStoredStatus under the key STATUS, or UNKNOWN if none
	 * was stored yet. The preferences name must match the one putStoredStatus writes.
	 */
	static PlaylistStatus getStoredStatus( android.content.ContextWrapper ctxwrap ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxwrap.getSharedPreferences(
			"com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844365_2b94b0ebe2.PlaylistManager"
		, android.content.Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD, so senders and
	 * receivers must build them the same way.
	 */
	public static String getActionPrefix() {
		return "com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844365_2b94b0ebe2.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. A successful write
	 * reports SAVED and broadcasts PLAYLIST_SAVED. An IOException falls through to the same error
	 * status and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && ! "".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			if ( ( loader = new Playlist.FileHandler( playlist ) ) != null ) {
				try {
					loader.write( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					return;
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Keeps the field read by broadcastError and the stored value read by getStoredStatus in step.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		putStoredStatus( "STATUS", status );
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL here can reach a load or
	 * expand already running on the worker thread. The CANCEL intent is still passed to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId ) { 
		String action;
		if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( action = intent.getAction() ) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.FileHandler.State.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId ); 
	}

	/**
	 * While a save is in progress the loader is left alone, so the write is not marked cancelled.
	 * A running or pending expander is cancelled either way.
	 */
	@Override public void onDestroy() { 
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = Playlist.FileHandler.State.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		super.onDestroy(); 
	}

	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME", filename );
		broadcaster.sendBroadcast( intent );
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step runs and before
	 * any broadcast sent after it.
	 */
	private void putStoredStatus( String key, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences( "com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844365_2b94b0ebe2.PlaylistManager", android.content.Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		broadcaster.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding( android.content.ContextWrapper ctxwrap ) {
		return getStoredStatus( ctxwrap ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( android.content.ContextWrapper ctxwrap ) {
		PlaylistStatus status
		 = getStoredStatus( ctxwrap );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( android.content.ContextWrapper ctxwrap ) {
		PlaylistStatus status
		 = getStoredStatus( ctxwrap );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME" );
				// When the extra is missing the limit is 1000*60*60*24 = 86,400,000 ms.
				// createLoadIntent always sets it to 0.
				long maxAgeMilliSecs = intent.getLongExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
				if ( filename != null && ! "".equals( filename ) ) {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// Cancellation is checked first. A load that produced a playlist but was
					// cancelled meanwhile is reported as CANCELLED_LOADING, and the playlist is
					// not kept.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );						
					} else if ( playlist != null ) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcastIntent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME", filename );
						broadcastIntent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcaster.sendBroadcast( broadcastIntent );
						
					} else {

						// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It
						// stays LOADING when the reader stopped without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME", filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Takes a local copy of the shared playlist so a concurrent setCurrentPlaylist
				// cannot change it mid-expand. Its id is kept for the error broadcasts.
				Playlist temp = currentPlaylist;
				if ( temp != null ) {
					String tempid = temp.id;
					Resources res;

					boolean saveAfterExpanding = false;
					// Each resource id defaults to 0 when its extra is missing. The four arrays
					// are passed together to addTracks.
					int filesResourceId = intent.getIntExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResourceId = intent.getIntExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResourceId = intent.getIntExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResourceId = intent.getIntExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME" );
					// A null filename also passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if ( ! "".equals( filename ) ) {
						saveAfterExpanding = intent.getBooleanExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					}

					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, temp.id );						
					} else if ( temp != null ) {
						if ( ( res = getResources() ) != null ) {
							// The expander starts from the current playlist's id, title,
							// description, creator, genre and artwork, so the built playlist keeps
							// these while its tracks come from the resource arrays.
							if ( ( expander = new Playlist.Expander( temp.id, temp.title ) ) != null ) {
								String[] audioPathArray = res.getStringArray( filesResourceId );
								String[] titleArray = res.getStringArray( titlesResourceId );
								String[] descArray = res.getStringArray( descriptionsResourceId );
								String[] trackTypeNameArray = res.getStringArray( trackTypesResourceId );
								expander.description = temp.description;
								expander.creator = temp.creator;
								expander.genre = temp.genre;
								expander.artwork = temp.artwork;
								playlist = expander.addTracks( audioPathArray, titleArray, descArray, trackTypeNameArray ).build();
							}
						}
					}

					// Reads the field, so a cancel sent through onStartCommand during addTracks or
					// build shows up here.
					if ( expander != null && expander.isCancelled() ) {

						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, tempid );

					} else if ( playlist != null ) {

						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the playlist as it was before expansion, and only
						// then is the shared playlist replaced by the new one.
						AudioService.onPlaylistExpanded( temp );
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcastIntent.putExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcaster.sendBroadcast( broadcastIntent );

						// Save
						if ( saveAfterExpanding ) {
							// Runs after the EXPANDED broadcast, so receivers learn of the new
							// playlist before any SAVED or ERROR result of the save.
							savePlaylist( playlist, filename );
						}
					} else if ( ! cancelled ) {
						// A cancel that came before the expander was made was reported above.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, tempid );
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
				// savePlaylist sets SAVING again and does its own checks, reporting ERROR_SAVING
				// when no playlist is current.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME" ) );
			} else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
			}
		}
    }

}
