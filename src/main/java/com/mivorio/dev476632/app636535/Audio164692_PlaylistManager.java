/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which keeps the status in a volatile field and commits it to shared preferences, so
 * the static readers such as isLoading can query it without a service instance. A loaded or
 * expanded playlist is handed to AudioService and stored in a static field before its broadcast
 * goes out. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * running Storage or Expander and stops the service.
 */
package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164692_PlaylistManager extends IntentService {
   /**
    * Static, so the accessors and every service instance share it; it is replaced after a
    * successful load or expansion and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * it is only ever set to true.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   private volatile Playlist.Expander playlistExpander;
   private volatile Playlist.Storage playlistLoader;

   public Audio164692_PlaylistManager() {
      super("Audio164692_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.LOAD", null, context, Audio164692_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the load succeeds and is fresh enough; other outcomes return
    * null, and the caller turns that into a broadcast.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.playlistLoader = new Playlist.Storage();
      try {
         // The time is taken before loading, so the load's own duration does not add to the
         // computed age.
         long currentTimeMillis = System.currentTimeMillis();

         this.playlistLoader.load(this, filename);
         if(!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.Storage.State.FAILED) {
            long age = currentTimeMillis - this.playlistLoader.timestamp;
            // With maxAgeMillis 0 any file is accepted. With a one-day limit, a timestamp two days
            // old is STALE, and so is a timestamp later than now, which gives a negative age.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
            } else {
               Playlist playlist = new Playlist(playlistLoader);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         }
      } catch(FileNotFoundException e) {
         // FileNotFoundException is an IOException, so it must be caught first to report NOT_FOUND
         // rather than ERROR_LOADING.
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
         return null;
      }

      return null;
   }

   /**
    * Returns UNKNOWN when nothing is stored yet. A stored string must be a PlaylistStatus name,
    * since valueOf throws IllegalArgumentException for anything else.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager", Context.MODE_PRIVATE);
      return preferences != null && preferences.contains("STATUS") ? PlaylistStatus.valueOf(preferences.getString("STATUS", playlistStatus.name())) : playlistStatus;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename reports ERROR_SAVING without touching storage.
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {

         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the field so a CANCEL arriving during the save can reach it.
         this.playlistLoader = new Playlist.Storage(playlist);
         try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
         } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
      }
   }

   private void setStatus(PlaylistStatus playlistStatus) {
      this.status = playlistStatus;
      this.writeStatus("STATUS", this.status);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void writeStatus(String tag, PlaylistStatus playlistStatus) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(tag, playlistStatus.name());
            // commit writes synchronously, so a readStatus call made after this returns sees the
            // new value.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers learn the cause from this status name, so setStatus must run before this method.
      intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status, not the field. EXPANDING counts as both loading and
    * saving.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
	   super.onCreate();
	   this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left alone when the service is destroyed, while a pending or running
      // load or expansion is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Storage.State.PENDING || this.playlistLoader.state == Playlist.Storage.State.RUNNING)) {
         this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME");
            // Intents without this extra default to one day (86400000 ms); createLoadIntent always
            // sets 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel from any source wins over the result, so CANCELLED_LOADING is reported
               // even when a playlist was loaded.
               if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  // PLAYLIST_NOT_LOADED carries the status set by loadPlaylist, such as NOT_FOUND
                  // or STALE, so receivers can tell why the load failed.
                  if(playlist == null) {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  } else {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before broadcasting, so receivers that call getCurrentPlaylist get
                     // the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the playlist kept by an earlier load or expansion; with none,
            // it fails at once with ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist;
            if(sourcePlaylist != null) {
               String playlistId = sourcePlaylist.id;
               // Missing extras default to 0, so a caller must supply all four string-array ids.
               int filesResId = intent.getIntExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME");
               // A null filename passes this test, so with the flag set, savePlaylist receives
               // null and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  expandedPlaylist = null;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Stored in the field before the work starts, so onStartCommand can cancel
                     // it.
                     this.playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     Playlist.Expander expander = this.playlistExpander;
                     // Shuffle, repeat, index and position are copied so the playback state
                     // carries over to the expanded playlist.
                     expander.shuffle = sourcePlaylist.playlistMode;
                     expander.currentIndex = sourcePlaylist.currentIndex;
                     expander.repeat = sourcePlaylist.repeatMode;
                     expander.position = sourcePlaylist.position;
                     expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  } else {
                     expandedPlaylist = null;
                  }
               }

               // A cancel during expansion takes precedence over any playlist the builder
               // returned.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told and currentPlaylist is replaced before PLAYLIST_EXPANDED
                  // goes out; the optional save follows that broadcast.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, saveFilename);
                  }
               } else if(!this.cancelled) {
                  // A cancel before the expansion started was reported above.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, and with no current playlist it ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME"));
         }
         // cancelling is handled in onStartCommand
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is handled here on the main thread, because onHandleIntent runs queued intents one
      // by one and would only reach it after the current job.
      if(intent != null && "com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The flags are set before stopSelf, so the worker sees the cancel when the job next
         // checks them.
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
