/*
 * Fills the activity's track-info fields from fetched metadata and then shows dialog 2, after
 * removing dialog 3 and clearing the pending task. Title and description always come from the item
 * itself, and the shoutcast field is always emptied.
 */
package com.mivorio.dev476632.app636535;

final class Audio164692_TrackInfoCallback implements TrackInfoCallback {
   final Audio164692 activity;
   final AudioItem item;

   Audio164692_TrackInfoCallback(Audio164692 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioItem metadata) {
      this.activity.removeDialog(3);
      this.activity.pendingTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year empty rather than keeping values from a
      // previously shown track.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackItem = null;
      this.activity.showDialog(2);
   }
}
